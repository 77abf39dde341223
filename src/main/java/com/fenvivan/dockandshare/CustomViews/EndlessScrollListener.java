package com.fenvivan.dockandshare.CustomViews;

import android.widget.AbsListView;

/**
 * Asks for the next page when the list is scrolled near its end. After a request it waits until
 * the list has grown before it asks again, and it stops asking once told there is no more.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener
{
	// Rows left below the visible ones when the next page is asked for.
	private static final int VISIBLE_THRESHOLD = 5;

	private int previousTotal;
	private boolean hasMore;
	private boolean loading = false;

	public EndlessScrollListener(int loadedCount, boolean hasMore)
	{
		this.previousTotal = loadedCount;
		this.hasMore = hasMore;
	}

	// Starts loading the next page; returns true if a request was made.
	public abstract boolean onLoadMore();

	public void setHasMore(boolean hasMore)
	{
		this.hasMore = hasMore;
	}

	public boolean hasMore()
	{
		return hasMore;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		if (loading && totalItemCount > previousTotal)
			loading = false;
		previousTotal = totalItemCount;

		if (!loading && hasMore && visibleItemCount > 0
				&& firstVisibleItem + visibleItemCount + VISIBLE_THRESHOLD >= totalItemCount)
			loading = onLoadMore();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
	}
}

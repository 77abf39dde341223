package com.fenvivan.dockandshare.CustomViews;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.fenvivan.dockandshare.adapters.SectionedAdapter;

import java.util.List;

/**
 * Adapter of a DragDropListView. The list tells it which row is being dragged (the mobile
 * position), and that row is drawn invisible wherever it moves, because the list draws a copy of
 * it under the finger.
 */
public abstract class DragDropListAdapter<T> extends SectionedAdapter<T>
{
	private int mobilePosition = AbsListView.INVALID_POSITION;
	private boolean scrolling = false;

	public DragDropListAdapter(Context context, int layoutResId, List<T> items)
	{
		super(context, layoutResId, items);
	}

	public DragDropListAdapter(Context context, int layoutResId, List<T> items, boolean requestArtwork)
	{
		super(context, layoutResId, items, requestArtwork);
	}

	// The view a row is dragged by, or null if the row has none.
	public abstract View getDragHandle(ViewHolder holder);

	// Adapter position of the dragged row; a negative value means no drag.
	public void setMobilePosition(int position)
	{
		mobilePosition = position;
	}

	public boolean isDragging()
	{
		return mobilePosition >= 0;
	}

	public void setScrolling(boolean scrolling)
	{
		this.scrolling = scrolling;
	}

	public boolean isScrolling()
	{
		return scrolling;
	}

	// While dismissed rows wait for undo or commit, removals do not refresh the list one by one;
	// the caller refreshes it once with notifyDataSetChanged.
	public void setRemovalPending(boolean pending)
	{
		setNotifyOnChange(!pending);
	}

	@Override
	public void bindViewHolder(ViewHolder holder, int position, View view, ViewGroup parent)
	{
	}

	@Override
	public View getView(int position, View oldView, ViewGroup parent)
	{
		View view = super.getView(position, oldView, parent);
		view.setVisibility(position == mobilePosition ? View.INVISIBLE : View.VISIBLE);
		return view;
	}
}

package com.fenvivan.dockandshare.CustomViews;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;

/**
 * Grid that, like a ListView, can show footer views below its items, each on a row of its own
 * across the whole width.
 */
public class SpacedGridView extends GridView
{
	private final ArrayList<View> footerViews = new ArrayList<View>();
	private FooterAdapter footerAdapter;

	public SpacedGridView(Context context)
	{
		super(context);
	}

	public SpacedGridView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void addFooterView(View view)
	{
		if (!footerViews.contains(view))
			footerViews.add(view);
		if (footerAdapter != null)
			footerAdapter.notifyDataSetChanged();
	}

	public boolean removeFooterView(View view)
	{
		boolean removed = footerViews.remove(view);
		if (removed && footerAdapter != null)
			footerAdapter.notifyDataSetChanged();
		return removed;
	}

	public int getHeaderViewsCount()
	{
		return 0;
	}

	public int getFooterViewsCount()
	{
		return footerViews.size();
	}

	@Override
	public void setAdapter(ListAdapter adapter)
	{
		if (footerAdapter != null)
			footerAdapter.release();
		footerAdapter = adapter == null ? null : new FooterAdapter(adapter);
		super.setAdapter(footerAdapter);
	}

	private int columns()
	{
		return Math.max(1, getNumColumns());
	}

	/**
	 * The items, then blank cells up to the end of their last row, then per footer one row whose
	 * first cell holds the footer, drawn across the grid, and blank cells.
	 */
	private class FooterAdapter extends BaseAdapter implements WrapperListAdapter
	{
		private final ListAdapter wrapped;
		private final DataSetObserver observer = new DataSetObserver()
		{
			@Override
			public void onChanged()
			{
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated()
			{
				notifyDataSetInvalidated();
			}
		};

		FooterAdapter(ListAdapter wrapped)
		{
			this.wrapped = wrapped;
			wrapped.registerDataSetObserver(observer);
		}

		void release()
		{
			wrapped.unregisterDataSetObserver(observer);
		}

		private int paddedItemCount()
		{
			int cols = columns();
			return (wrapped.getCount() + cols - 1) / cols * cols;
		}

		@Override
		public ListAdapter getWrappedAdapter()
		{
			return wrapped;
		}

		@Override
		public int getCount()
		{
			if (footerViews.isEmpty())
				return wrapped.getCount();
			return paddedItemCount() + footerViews.size() * columns();
		}

		@Override
		public Object getItem(int position)
		{
			return position < wrapped.getCount() ? wrapped.getItem(position) : null;
		}

		@Override
		public long getItemId(int position)
		{
			return position < wrapped.getCount() ? wrapped.getItemId(position) : -1;
		}

		@Override
		public boolean hasStableIds()
		{
			return wrapped.hasStableIds();
		}

		@Override
		public boolean areAllItemsEnabled()
		{
			return false;
		}

		@Override
		public boolean isEnabled(int position)
		{
			if (position < wrapped.getCount())
				return wrapped.isEnabled(position);
			int padded = paddedItemCount();
			return position >= padded && (position - padded) % columns() == 0;
		}

		@Override
		public int getViewTypeCount()
		{
			return wrapped.getViewTypeCount();
		}

		@Override
		public int getItemViewType(int position)
		{
			return position < wrapped.getCount() ? wrapped.getItemViewType(position) : IGNORE_ITEM_VIEW_TYPE;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (position < wrapped.getCount())
				return wrapped.getView(position, convertView, parent);
			int padded = paddedItemCount();
			if (position >= padded && (position - padded) % columns() == 0)
			{
				View footer = footerViews.get((position - padded) / columns());
				if (footer.getParent() instanceof ViewGroup)
					((ViewGroup) footer.getParent()).removeView(footer);
				FullWidthFrame frame = new FullWidthFrame(getContext());
				frame.addView(footer);
				return frame;
			}
			View blank = new View(getContext());
			blank.setVisibility(INVISIBLE);
			return blank;
		}
	}

	// A cell that measures itself as wide as the grid's content area.
	private class FullWidthFrame extends FrameLayout
	{
		FullWidthFrame(Context context)
		{
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			int width = SpacedGridView.this.getMeasuredWidth() - SpacedGridView.this.getPaddingLeft() - SpacedGridView.this.getPaddingRight();
			super.onMeasure(MeasureSpec.makeMeasureSpec(Math.max(0, width), MeasureSpec.EXACTLY), heightMeasureSpec);
		}
	}
}

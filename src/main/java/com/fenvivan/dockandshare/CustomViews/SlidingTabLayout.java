package com.fenvivan.dockandshare.CustomViews;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Row of tabs, one per page of a ViewPager, titled with the adapter's page titles. A tap on a tab
 * shows its page, and the selected tab follows the pager and is scrolled into view.
 */
public class SlidingTabLayout extends HorizontalScrollView
{
	private final LinearLayout tabStrip;
	private int tabLayoutId = 0;
	private int tabTextViewId = 0;
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener pageChangeListener;

	public SlidingTabLayout(Context context)
	{
		this(context, null);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		setFillViewport(true);
		tabStrip = new LinearLayout(context);
		addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	// Layout of one tab, and the id of the TextView in it that shows the title.
	public void setCustomTabView(int layoutResId, int textViewId)
	{
		tabLayoutId = layoutResId;
		tabTextViewId = textViewId;
	}

	// Told of the pager's page changes after the tabs have followed them.
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener)
	{
		pageChangeListener = listener;
	}

	public void setViewPager(ViewPager pager)
	{
		tabStrip.removeAllViews();
		viewPager = pager;
		if (pager == null)
			return;
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
				if (pageChangeListener != null)
					pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}

			@Override
			public void onPageSelected(int position)
			{
				selectTab(position);
				if (pageChangeListener != null)
					pageChangeListener.onPageSelected(position);
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{
				if (pageChangeListener != null)
					pageChangeListener.onPageScrollStateChanged(state);
			}
		});
		PagerAdapter adapter = pager.getAdapter();
		int count = adapter == null ? 0 : adapter.getCount();
		LayoutInflater inflater = LayoutInflater.from(getContext());
		for (int i = 0; i < count; i++)
		{
			View tab;
			TextView title;
			if (tabLayoutId != 0)
			{
				tab = inflater.inflate(tabLayoutId, tabStrip, false);
				title = (TextView) tab.findViewById(tabTextViewId);
			}
			else
			{
				title = new TextView(getContext());
				tab = title;
			}
			if (title != null)
				title.setText(adapter.getPageTitle(i));
			final int position = i;
			tab.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (isEnabled())
						viewPager.setCurrentItem(position);
				}
			});
			tabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
		}
		selectTab(pager.getCurrentItem());
	}

	private void selectTab(int position)
	{
		for (int i = 0; i < tabStrip.getChildCount(); i++)
			tabStrip.getChildAt(i).setSelected(i == position);
		View tab = tabStrip.getChildAt(position);
		if (tab != null)
			smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
	}
}

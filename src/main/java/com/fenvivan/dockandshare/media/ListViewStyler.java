/*
 * Configures list and grid views in place. Both kinds get the shared scrollbar, fast-scroll and
 * selector setup. List views also lose their dividers and may get padding, and a separate call
 * caps a list's width on wide screens.
 */
package com.fenvivan.dockandshare.media;

import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;

import com.fenvivan.dockandshare.R;

/**
 * 
 * Applies styling settings to ListViews and GridViews
 *
 */
public class ListViewStyler {
	
	public static void setupListView(ListView listView, boolean enableFastScroll, boolean addPadding) {
		applyCommonStyle(listView, enableFastScroll);
		
		// Make the dividers invisible
		listView.setDivider(null);
		listView.setDividerHeight(0);
		
		if(addPadding) {
			// Add padding around the entire list
			int padding = listView.getResources().getDimensionPixelSize(R.dimen.listview_padding);
			// Padding is added to whatever the view already has, so calling this twice pads twice.
			listView.setPadding(listView.getPaddingLeft() + padding, listView.getPaddingTop() + padding,
					listView.getPaddingRight() + padding, listView.getPaddingBottom() + padding);
			// Lets rows scroll into the padded area instead of being clipped at its edge.
			listView.setClipToPadding(false);
		}
	}

	/**
	 * If the screen is wider than 500dp, set the width of a listview to 70%
	 * of the total screen width but no less than 500dp
	 * @return true if the width change was applied.
	 */
	@SuppressWarnings("deprecation")
	public static boolean constrainListWidth(ListView listView, Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		// Only the width is used below; older platforms fall back to the deprecated getters.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			display.getSize(size);
		} else {
			size.x = display.getWidth();
			size.y = display.getHeight();
		}

		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		// Example: at density 2.0 the trigger is 1000px. A 1600px screen gets width 1120, while a
		// 1200px screen gets 1000 because 70% of it, 840, is below that floor.
		final int SIZE_TRIGGER = (int) (500 * metrics.density);
		
		if(size.x > SIZE_TRIGGER) {
			listView.getLayoutParams().width = Math.max(SIZE_TRIGGER, 
					(int)(size.x * 0.7));
			return true;
		} else {
			return false;
		}
	}
	
	public static void styleGridView(GridView gridView, boolean enableFastScroll) {
		applyCommonStyle(gridView, enableFastScroll);
	}
	
	private static void applyCommonStyle(AbsListView listView, boolean enableFastScroll) {
		// Nested scrolling is turned on only together with fast scroll.
		if(enableFastScroll && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			ViewCompat.setNestedScrollingEnabled(listView, true);
		}
		
		// Outside insets
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && enableFastScroll) {
			listView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
		} else {
			// Overlay style is used whenever the inset style is not chosen, which includes every
			// view without fast scroll.
			listView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		}
		if(enableFastScroll) {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				listView.setFastScrollAlwaysVisible(true);
			}
			listView.setFastScrollEnabled(true);
		}
		
		listView.setSelector(R.drawable.list_selector);
		listView.setDrawSelectorOnTop(true);
	}

}

package com.fenvivan.dockandshare.CustomViews.SlidingUpPanelComponents;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The player panel that slides up over the main content. The served library's layout does the
 * work: its PanelState, PanelSlideListener, anchor point and drag view are inherited.
 */
public class SlidingUpPanelLayout extends com.sothree.slidinguppanel.SlidingUpPanelLayout
{
	public SlidingUpPanelLayout(Context context)
	{
		super(context);
	}

	public SlidingUpPanelLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public SlidingUpPanelLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
}

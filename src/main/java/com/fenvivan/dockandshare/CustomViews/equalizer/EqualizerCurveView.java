package com.fenvivan.dockandshare.CustomViews.equalizer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The column of one equalizer band, between its level and frequency labels; it holds the band's
 * VerticalSeekBar and gives it its full height.
 */
public class EqualizerCurveView extends FrameLayout
{
	public EqualizerCurveView(Context context)
	{
		super(context);
	}

	public EqualizerCurveView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.AT_MOST),
					MeasureSpec.makeMeasureSpec(Math.max(0, height), MeasureSpec.EXACTLY));
	}
}

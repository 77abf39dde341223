package com.fenvivan.dockandshare.CustomViews.equalizer;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar standing upright: drawn turned a quarter to the left, so its minimum is at the bottom,
 * and dragged up and down.
 */
public class VerticalSeekBar extends SeekBar
{
	private OnSeekBarChangeListener listener;
	// True while a touch sets the progress, so the listener hears it as the user's change.
	private boolean touching = false;

	public VerticalSeekBar(Context context)
	{
		super(context);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l)
	{
		listener = l;
		super.setOnSeekBarChangeListener(l == null ? null : new OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				listener.onProgressChanged(seekBar, progress, fromUser || touching);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				listener.onStartTrackingTouch(seekBar);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				listener.onStopTrackingTouch(seekBar);
			}
		});
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas)
	{
		canvas.rotate(-90);
		canvas.translate(-getHeight(), 0);
		super.onDraw(canvas);
	}

	@Override
	public synchronized void setProgress(int progress)
	{
		super.setProgress(progress);
		// The drawn thumb follows the turned size, so it is laid out again.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (!isEnabled())
			return false;
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				getParent().requestDisallowInterceptTouchEvent(true);
				if (listener != null)
					listener.onStartTrackingTouch(this);
				setProgressFromY(event.getY());
				return true;
			case MotionEvent.ACTION_MOVE:
				setProgressFromY(event.getY());
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				setProgressFromY(event.getY());
				if (listener != null)
					listener.onStopTrackingTouch(this);
				return true;
		}
		return false;
	}

	private void setProgressFromY(float y)
	{
		// Turned, the track's left end (padding left) is at the bottom and its right end at the top.
		int track = getHeight() - getPaddingLeft() - getPaddingRight();
		if (track <= 0)
			return;
		float fraction = (getHeight() - getPaddingLeft() - y) / track;
		int progress = Math.round(Math.max(0f, Math.min(1f, fraction)) * getMax());
		touching = true;
		setProgress(progress);
		touching = false;
	}
}

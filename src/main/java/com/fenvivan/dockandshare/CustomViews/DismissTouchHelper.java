package com.fenvivan.dockandshare.CustomViews;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * Swipe to dismiss for the rows of a list: a row dragged sideways follows the finger and fades;
 * let go past half its width it slides out and the listener is told its list position, otherwise
 * it slides back.
 */
public class DismissTouchHelper implements View.OnTouchListener
{
	public interface DismissListener
	{
		void onItemsDismissed(ListView listView, int[] positions);
	}

	private static final long ANIMATION_MS = 200;

	private final ListView listView;
	private final DismissListener listener;
	private final int touchSlop;
	private boolean dismissEnabled = true;
	private boolean scrolling = false;
	private float downX;
	private float downY;
	private int downPosition = ListView.INVALID_POSITION;
	private View downView;
	private boolean swiping = false;

	public DismissTouchHelper(ListView listView, DismissListener listener)
	{
		this.listView = listView;
		this.listener = listener;
		this.touchSlop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
	}

	public void setDismissEnabled(boolean enabled)
	{
		dismissEnabled = enabled;
	}

	// While the list scrolls, no swipe starts.
	public void setScrolling(boolean scrolling)
	{
		this.scrolling = scrolling;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				downView = null;
				swiping = false;
				if (!dismissEnabled || scrolling)
					return false;
				downX = event.getX();
				downY = event.getY();
				downPosition = listView.pointToPosition((int) downX, (int) downY);
				if (downPosition != ListView.INVALID_POSITION
						&& listView.getAdapter().getItem(downPosition) != null)
					downView = listView.getChildAt(downPosition - listView.getFirstVisiblePosition());
				return false;
			case MotionEvent.ACTION_MOVE:
				if (downView == null)
					return false;
				float deltaX = event.getX() - downX;
				if (!swiping && Math.abs(deltaX) > touchSlop && Math.abs(deltaX) > Math.abs(event.getY() - downY))
				{
					swiping = true;
					listView.requestDisallowInterceptTouchEvent(true);
					// Consumed moves no longer reach the list, so it neither scrolls nor keeps the press.
					downView.setPressed(false);
				}
				if (swiping)
				{
					downView.setTranslationX(deltaX);
					downView.setAlpha(Math.max(0f, 1f - Math.abs(deltaX) / downView.getWidth()));
					return true;
				}
				return false;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (downView == null || !swiping)
				{
					downView = null;
					return false;
				}
				final View row = downView;
				final int position = downPosition;
				float travelled = event.getX() - downX;
				boolean dismiss = event.getActionMasked() == MotionEvent.ACTION_UP
						&& Math.abs(travelled) > row.getWidth() / 2f;
				downView = null;
				swiping = false;
				if (dismiss)
				{
					row.animate().translationX(travelled > 0 ? row.getWidth() : -row.getWidth()).alpha(0f)
							.setDuration(ANIMATION_MS).withEndAction(new Runnable()
					{
						@Override
						public void run()
						{
							// The row view is recycled for other items, so it is put back first.
							row.setTranslationX(0f);
							row.setAlpha(1f);
							listener.onItemsDismissed(listView, new int[]{position});
						}
					});
				}
				else
				{
					row.animate().translationX(0f).alpha(1f).setDuration(ANIMATION_MS);
				}
				return true;
		}
		return false;
	}
}

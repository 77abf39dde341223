package com.fenvivan.dockandshare.CustomViews;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// DocknShareApplication does not build yet, so the plain Application hosts these views.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EndlessScrollAndDismissTest
{
	private Activity activity;
	private ListView listView;
	private ArrayAdapter<String> adapter;
	private int loads;

	@Before
	public void setUp()
	{
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		listView = new ListView(activity);
		ArrayList<String> items = new ArrayList<String>();
		for (int i = 0; i < 200; i++)
			items.add("Song " + i);
		adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, items);
		activity.setContentView(listView);
	}

	private void settle()
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private void addPage(int count)
	{
		for (int i = 0; i < count; i++)
			adapter.add("More " + i);
	}

	@Test
	public void scrollingToTheEndLoadsEachPageOnceUntilThereIsNoMore()
	{
		EndlessScrollListener listener = new EndlessScrollListener(200, true)
		{
			@Override
			public boolean onLoadMore()
			{
				loads++;
				return true;
			}
		};
		listView.setOnScrollListener(listener);
		listView.setAdapter(adapter);
		settle();
		assertEquals("the top of a 200-row list asks for nothing", 0, loads);

		listView.setSelection(199);
		settle();
		assertEquals(1, loads);
		listView.setSelection(150);
		settle();
		listView.setSelection(199);
		settle();
		assertEquals("no second request while the page is loading", 1, loads);

		addPage(200);
		settle();
		listView.setSelection(399);
		settle();
		assertEquals("the grown list asks for the next page", 2, loads);

		listener.setHasMore(false);
		addPage(50);
		settle();
		listView.setSelection(449);
		settle();
		assertEquals("no request once the last page came", 2, loads);
	}

	@Test
	public void aRequestThatWasNotMadeIsAskedForAgain()
	{
		EndlessScrollListener listener = new EndlessScrollListener(200, true)
		{
			@Override
			public boolean onLoadMore()
			{
				loads++;
				return false;
			}
		};
		listView.setAdapter(adapter);
		settle();
		listener.onScroll(listView, 190, 10, 200);
		listener.onScroll(listView, 190, 10, 200);
		assertEquals(2, loads);
	}

	private void swipe(View row, float fromX, float toX, int action)
	{
		DismissTouchHelper helper = this.helper;
		float y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0);
		helper.onTouch(listView, down);
		for (int step = 1; step <= 4; step++)
		{
			MotionEvent move = MotionEvent.obtain(t, t + step * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * step / 4, y, 0);
			helper.onTouch(listView, move);
		}
		helper.onTouch(listView, MotionEvent.obtain(t, t + 50, action, toX, y, 0));
		settle();
	}

	private DismissTouchHelper helper;
	private int[] dismissed;

	@Test
	public void aRowSwipedPastHalfItsWidthIsDismissedAndComesBackOnUndo()
	{
		listView.setAdapter(adapter);
		settle();
		helper = new DismissTouchHelper(listView, new DismissTouchHelper.DismissListener()
		{
			@Override
			public void onItemsDismissed(ListView list, int[] positions)
			{
				dismissed = positions;
			}
		});
		View row = listView.getChildAt(2);
		int width = row.getWidth();

		swipe(row, 10, 10 + width * 0.4f, MotionEvent.ACTION_UP);
		assertNull("a short swipe slides back", dismissed);
		assertEquals(0f, row.getTranslationX(), 0.01f);

		swipe(row, 10, 10 + width * 0.6f, MotionEvent.ACTION_CANCEL);
		assertNull("a cancelled swipe dismisses nothing", dismissed);

		helper.setDismissEnabled(false);
		swipe(row, 10, 10 + width * 0.8f, MotionEvent.ACTION_UP);
		assertNull("no swipe while dismissing is off", dismissed);

		helper.setDismissEnabled(true);
		swipe(row, 10, 10 + width * 0.8f, MotionEvent.ACTION_UP);
		assertArrayEquals(new int[]{2}, dismissed);
		assertEquals("the recycled row is put back", 0f, row.getTranslationX(), 0.01f);
		assertEquals(1f, row.getAlpha(), 0.01f);

		// The owner removes the item and, on undo, inserts it where it was.
		String item = adapter.getItem(dismissed[0]);
		adapter.remove(item);
		assertEquals("Song 3", adapter.getItem(2));
		adapter.insert(item, dismissed[0]);
		assertEquals("Song 2", adapter.getItem(2));
	}
}

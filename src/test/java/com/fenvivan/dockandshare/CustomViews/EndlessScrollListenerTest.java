package com.fenvivan.dockandshare.CustomViews;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EndlessScrollListenerTest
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
		listener.onScroll(listView, 190, 10, 200);
		listener.onScroll(listView, 190, 10, 200);
		assertEquals(2, loads);
	}
}

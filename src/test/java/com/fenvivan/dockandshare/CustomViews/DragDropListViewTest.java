package com.fenvivan.dockandshare.CustomViews;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvivan.dockandshare.DockShareManager;
import com.fenvivan.dockandshare.Models.MediaSource.Item.MediaSourceItem;
import com.fenvivan.dockandshare.Models.MediaSource.Item.Song;
import com.fenvivan.dockandshare.R;
import com.fenvivan.dockandshare.adapters.SongWithSourceAdapter;
import com.fenvivan.dockandshare.device.MediaSourceDevice;
import com.fenvivan.dockandshare.device.UnavailableDevice;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
// A tall screen, so that the dragged rows stay clear of the auto-scroll edges.
@Config(qualifiers = "h1400dp")
public class DragDropListViewTest
{
	private Activity activity;
	private DragDropListView<Song> listView;
	private SongWithSourceAdapter adapter;
	private final List<int[]> moves = new ArrayList<int[]>();
	private int[] dismissed;

	@Before
	public void setUp()
	{
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		listView = new DragDropListView<Song>(activity);
		TextView header = new TextView(activity);
		header.setText("header");
		listView.addHeaderView(header, null, false);
		// The play queue as SongQueueFragment shows it, with playback on this phone.
		DockShareManager manager = DockShareManager.obtain(activity);
		manager.resetToLocalSource();
		MediaSourceDevice device = new UnavailableDevice(activity, "dev");
		ArrayList<Song> items = new ArrayList<Song>();
		for (int i = 0; i < 20; i++)
			items.add(new Song(device, String.valueOf(100 + i), "Album", "al", "Artist", "ar", "s" + i, 180000, i + 1, 1000, "audio/mpeg", "/m/" + i + ".mp3"));
		adapter = new SongWithSourceAdapter(activity, R.layout.listview_row_songs, items, manager);
		listView.setAdapter(adapter);
		listView.setCallback(new DragDropListView.DragDropListener()
		{
			@Override
			public void onItemsDismissed(ListView list, int[] positions)
			{
				dismissed = positions;
			}

			@Override
			public void onItemMoved(int oldPos, int newPos)
			{
				moves.add(new int[]{oldPos, newPos});
			}
		});
		activity.setContentView(listView);
		settle();
	}

	private void settle()
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	// An event at a point of the list, with screen coordinates as the list sees them.
	private MotionEvent event(int action, float x, float y)
	{
		int[] loc = new int[2];
		listView.getLocationOnScreen(loc);
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x + loc[0], y + loc[1], 0);
		e.offsetLocation(-loc[0], -loc[1]);
		return e;
	}

	// Presses the given row's drag handle and drags it down by rows, one step per row.
	private void drag(int listPosition, float rows, int endAction)
	{
		View row = listView.getChildAt(listPosition - listView.getFirstVisiblePosition());
		View handle = row.findViewById(R.id.dragHandle);
		float x = handle.getLeft() + handle.getWidth() / 2f;
		float y = row.getTop() + row.getHeight() / 2f;
		listView.onTouchEvent(event(MotionEvent.ACTION_DOWN, x, y));
		int steps = (int) Math.ceil(Math.abs(rows) * 2);
		for (int i = 1; i <= steps; i++)
			listView.onTouchEvent(event(MotionEvent.ACTION_MOVE, x, y + row.getHeight() * rows * i / steps));
		listView.onTouchEvent(event(endAction, x, y + row.getHeight() * rows));
		settle();
	}

	private List<String> firstItems(int count)
	{
		ArrayList<String> titles = new ArrayList<String>();
		for (MediaSourceItem item : adapter.getItems().subList(0, count))
			titles.add(item.getTitle());
		return titles;
	}

	@Test
	public void draggingARowByItsHandleMovesItAndReportsAdapterPositions()
	{
		// List position 2 is item 1, because of the header.
		drag(2, 2.2f, MotionEvent.ACTION_UP);

		assertEquals(Arrays.asList("s0", "s2", "s3", "s1", "s4"), firstItems(5));
		assertEquals(1, moves.size());
		assertArrayEquals(new int[]{1, 3}, moves.get(0));
		assertFalse(adapter.isDragging());
		assertEquals(View.VISIBLE, listView.getChildAt(4).getVisibility());

		drag(4, -3.2f, MotionEvent.ACTION_UP);
		assertEquals(Arrays.asList("s1", "s0", "s2", "s3", "s4"), firstItems(5));
		assertArrayEquals("a row stops below the header", new int[]{3, 0}, moves.get(1));
	}

	@Test
	public void aTouchOffTheHandleOrWithDragOffMovesNothing()
	{
		View row = listView.getChildAt(2);
		float y = row.getTop() + row.getHeight() / 2f;
		float x = row.getWidth() - 2;
		listView.onTouchEvent(event(MotionEvent.ACTION_DOWN, x, y));
		listView.onTouchEvent(event(MotionEvent.ACTION_MOVE, x, y + 4));
		listView.onTouchEvent(event(MotionEvent.ACTION_UP, x, y + 4));
		settle();

		listView.setDragDropEnabled(false);
		drag(2, 2.2f, MotionEvent.ACTION_UP);

		assertEquals(Arrays.asList("s0", "s1", "s2", "s3"), firstItems(4));
		assertEquals(0, moves.size());
	}

	@Test
	public void whileDraggingTheDraggedRowIsHiddenAndACancelReportsNoMove()
	{
		View row = listView.getChildAt(2);
		View handle = row.findViewById(R.id.dragHandle);
		float x = handle.getLeft() + handle.getWidth() / 2f;
		float y = row.getTop() + row.getHeight() / 2f;
		listView.onTouchEvent(event(MotionEvent.ACTION_DOWN, x, y));
		listView.onTouchEvent(event(MotionEvent.ACTION_MOVE, x, y + row.getHeight() * 0.6f));
		listView.onTouchEvent(event(MotionEvent.ACTION_MOVE, x, y + row.getHeight() * 1.2f));
		settle();
		assertEquals(Arrays.asList("s0", "s2", "s1"), firstItems(3));
		// The dragged item is now at list position 3; its row is drawn by the hover copy only.
		assertEquals(View.INVISIBLE, listView.getChildAt(3).getVisibility());
		assertEquals(View.VISIBLE, listView.getChildAt(2).getVisibility());

		listView.onTouchEvent(event(MotionEvent.ACTION_CANCEL, x, y + row.getHeight() * 1.2f));
		settle();
		assertEquals(0, moves.size());
		assertFalse(adapter.isDragging());
		assertEquals(View.VISIBLE, listView.getChildAt(3).getVisibility());
	}

	@Test
	public void aSwipedRowIsDismissedAndUndoPutsItBack()
	{
		View row = listView.getChildAt(3);
		float y = row.getTop() + row.getHeight() / 2f;
		listView.onTouchEvent(event(MotionEvent.ACTION_DOWN, 60, y));
		for (int i = 1; i <= 4; i++)
			listView.onTouchEvent(event(MotionEvent.ACTION_MOVE, 60 + row.getWidth() * 0.2f * i, y));
		listView.onTouchEvent(event(MotionEvent.ACTION_UP, 60 + row.getWidth() * 0.8f, y));
		settle();
		assertArrayEquals(new int[]{3}, dismissed);

		// What SongQueueFragment does: remove while the undo is offered, then put it back.
		MediaSourceItem item = (MediaSourceItem) listView.getItemAtPosition(dismissed[0]);
		adapter.setRemovalPending(true);
		adapter.removeItem(item);
		adapter.notifyDataSetChanged();
		assertEquals(Arrays.asList("s0", "s1", "s3"), firstItems(3));
		adapter.insertItem(item, dismissed[0] - listView.getHeaderViewsCount());
		assertEquals(Arrays.asList("s0", "s1", "s2", "s3"), firstItems(4));

		listView.setDismissEnabled(false);
		dismissed = null;
		listView.onTouchEvent(event(MotionEvent.ACTION_DOWN, 60, y));
		for (int i = 1; i <= 4; i++)
			listView.onTouchEvent(event(MotionEvent.ACTION_MOVE, 60 + row.getWidth() * 0.2f * i, y));
		listView.onTouchEvent(event(MotionEvent.ACTION_UP, 60 + row.getWidth() * 0.8f, y));
		settle();
		assertNull(dismissed);
	}
}

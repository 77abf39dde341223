/*
 * Drives DragDropListView with raw touch events in Robolectric. A drag starts on the first row's
 * handle, and the list is then scrolled so that row leaves the screen. The drop there must end the
 * drag and leave the row visible once it is scrolled back.
 */
package com.fenvivan.dockandshare.CustomViews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvivan.dockandshare.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DragDropListViewTest {
    /** A row dropped while the list has scrolled it out of view ends the drag: the row shows again when it comes back. */
    @Test
    public void rowDroppedOutOfViewShowsAgain() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> songs = new ArrayList<>();
        // Sixty rows are more than one screen, so selecting row 40 scrolls row 0 out of view.
        for (int i = 0; i < 60; i++) songs.add("Song " + i);
        DragDropListAdapter<String> adapter = new DragDropListAdapter<String>(activity, R.layout.listview_row_songs, songs) {
            // The holder's views and getDragHandle are all null; the touch is aimed at the
            // dragHandle view in the row layout itself.
            @Override public View getDragHandle(ViewHolder holder) { return null; }
            @Override public ViewHolder createHolder(View view, int position) {
                return new ViewHolder() {
                    @Override protected ProgressBar getProgressBar() { return null; }
                    @Override protected TextView getStatusText() { return null; }
                    @Override protected ImageView getThumbnail() { return null; }
                };
            }
        };
        DragDropListView<String> list = new DragDropListView<>(activity);
        list.setAdapter(adapter);
        activity.setContentView(list);
        // Runs the first layout pass so getChildAt(0) exists and has a screen position.
        shadowOf(Looper.getMainLooper()).idle();

        View handle = list.getChildAt(0).findViewById(R.id.dragHandle);
        int[] at = new int[2];
        handle.getLocationOnScreen(at);
        // Down and up are both at the handle's centre in screen coordinates. The list scrolls
        // between them, so the up lands over another row.
        touch(list, MotionEvent.ACTION_DOWN, at[0] + handle.getWidth() / 2f, at[1] + handle.getHeight() / 2f);
        list.setSelection(40);
        shadowOf(Looper.getMainLooper()).idle();
        touch(list, MotionEvent.ACTION_UP, at[0] + handle.getWidth() / 2f, at[1] + handle.getHeight() / 2f);

        assertFalse(adapter.isDragging());
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, list.getChildAt(0).getVisibility());
    }

    /** A touch at the screen point (rawX, rawY), given to the list in its own coordinates. */
    private static void touch(ViewGroup list, int action, float rawX, float rawY) {
        int[] loc = new int[2];
        list.getLocationOnScreen(loc);
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, rawX, rawY, 0);
        e.offsetLocation(-loc[0], -loc[1]);
        list.onTouchEvent(e);
    }
}

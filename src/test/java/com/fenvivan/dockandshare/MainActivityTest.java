package com.fenvivan.dockandshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.fenvivan.dockandshare.details.ArtistListFragment;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The splash screen opens the main screen, which shows the five source tabs and lists the phone's music. */
    @Test
    public void splashOpensMainWithSourceTabsAndLists() throws Exception {
        new File(folder.getRoot(), "Ocean Song.mp3").createNewFile();
        MainActivity main = TestHost.startMain(folder.getRoot());

        ViewPager pager = (ViewPager) main.findViewById(R.id.pagerMusicList);
        assertEquals(5, pager.getAdapter().getCount());
        ViewGroup strip = (ViewGroup) ((ViewGroup) main.findViewById(R.id.sliding_tabs)).getChildAt(0);
        assertEquals(5, strip.getChildCount());
        String[] titles = {"ARTISTS", "ALBUMS", "SONGS", "PLAYLISTS", "FOLDERS"};
        for (int i = 0; i < titles.length; i++) {
            TextView tab = (TextView) strip.getChildAt(i).findViewById(R.id.tab_view);
            assertEquals(titles[i], tab.getText().toString());
        }

        // The first tab lists the artists of the phone's music once its background load is in.
        Fragment first = ((MainActivity.SourcePagerAdapter) pager.getAdapter()).getCachedFragment(0);
        assertTrue(first instanceof ArtistListFragment);
        AbsListView list = TestHost.findList(first.getView());
        assertNotNull(list);
        assertTrue(TestHost.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0));
    }
}

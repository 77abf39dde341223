/*
 * Starts the main screen, records the pager's current tab and its cached page, then recreates the
 * activity through TestHost.main. The page the adapter hands out afterwards must be the one the
 * restored fragment manager holds, and not a fresh instance.
 */
package com.fenvivan.dockandshare.adapters;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.fenvivan.dockandshare.MainActivity;
import com.fenvivan.dockandshare.R;
import com.fenvivan.dockandshare.TestHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FragmentCachePagerAdapterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Looked up again on each activity, since recreating builds a new view tree with a new pager.
     */
    private static ViewPager tabs(MainActivity main) {
        return (ViewPager) main.findViewById(R.id.pagerMusicList);
    }

    /** Recreated (turned, say), the main screen finds the tab pages the system restored, and hands them out rather than new ones. */
    @Test
    public void theSavedTabsAreFoundAgainWhenTheMainScreenIsRecreated() throws Exception {
        MainActivity main = TestHost.startMain(folder.getRoot());
        int current = tabs(main).getCurrentItem();
        assertNotNull(((MainActivity.SourcePagerAdapter) tabs(main).getAdapter()).getCachedFragment(current));

        // recreate destroys the activity and builds it again from its saved state, which restores
        // its fragments.
        MainActivity again = TestHost.main.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity.SourcePagerAdapter pages = (MainActivity.SourcePagerAdapter) tabs(again).getAdapter();
        Fragment page = pages.getCachedFragment(current);
        assertNotNull(page);
        // Membership proves the cached page is the one the fragment manager restored, not a new,
        // unattached fragment.
        assertTrue(again.getSupportFragmentManager().getFragments().contains(page));
        assertSame("a cached page is handed out again, not created anew", page, pages.getItem(current));
    }
}

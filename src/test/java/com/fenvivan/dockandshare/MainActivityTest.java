package com.fenvivan.dockandshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.android.providers.media.MediaStoreStandIn;
import com.android.vending.billing.BillingServiceStandIn;
import com.fenvivan.dockandshare.details.ArtistListFragment;
import com.fenvivan.dockandshare.media.Premium;

import java.io.File;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The splash screen opens the main screen, which shows the five source tabs and lists the phone's music. */
    @Test
    public void splashOpensMainWithSourceTabsAndLists() throws Exception {
        // The host's part: a MediaStore with one song, granted storage permissions, and the store's
        // billing service that MainActivity binds (its stand-in answers unpaid).
        Application app = RuntimeEnvironment.getApplication();
        new File(folder.getRoot(), "Ocean Song.mp3").createNewFile();
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media").addFolder(folder.getRoot());
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Premium.createBindIntent(app),
                new ComponentName("com.android.vending", "BillingService"), new BillingServiceStandIn().onBind(null));

        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // No ad shows (the ad service stand-in), so the splash opens the main screen by its timeout at the latest.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        Intent started = shadowOf(splash.get()).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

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
        AbsListView list = findList(first.getView());
        assertNotNull(list);
        for (int i = 0; i < 200 && (list.getAdapter() == null || list.getAdapter().getCount() == 0); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(list.getAdapter().getCount() > 0);
    }

    private static AbsListView findList(View view) {
        if (view instanceof AbsListView) {
            return (AbsListView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                AbsListView found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

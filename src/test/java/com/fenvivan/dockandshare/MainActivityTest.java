/*
 * Starts the app through TestHost on a temporary music folder and checks how the main screen is
 * wired. It covers five titled source tabs with a filled first list, and the drawer's settings and
 * equalizer entries. It also checks that a voice search is not repeated when the screen is
 * recreated, and that device spinner rows inflate from a themed context.
 */
package com.fenvivan.dockandshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.media.audiofx.Equalizer;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fenvivan.dockandshare.adapters.DeviceSpinnerAdapter;
import com.fenvivan.dockandshare.details.ArtistListFragment;
import com.fenvivan.dockandshare.media.AudioEffects;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The splash screen opens the main screen, which shows the five source tabs and lists the phone's music. */
    @Test
    public void splashOpensMainWithSourceTabsAndLists() throws Exception {
        // The file is created before startMain so the first scan already finds it.
        new File(folder.getRoot(), "Ocean Song.mp3").createNewFile();
        MainActivity main = TestHost.startMain(folder.getRoot());

        ViewPager pager = (ViewPager) main.findViewById(R.id.pagerMusicList);
        assertEquals(5, pager.getAdapter().getCount());
        // The tab strip is the first child of the sliding_tabs view, and each tab holds a tab_view
        // text in upper case.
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
        // idleUntil returns false if the condition never holds, which fails the assert.
        assertTrue(TestHost.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0));
    }

    /** The drawer opens the settings screen and, with no system equalizer on the phone, the app's own equalizer. */
    @Test
    public void drawerOpensSettingsAndEqualizer() throws Exception {
        MainActivity main = TestHost.startMain(folder.getRoot());
        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();

        assertTrue(main.onNavigationItemSelected(drawer.findItem(R.id.nav_settings)));
        // Robolectric records started activities instead of launching them, so each screen is
        // built here from the recorded intent.
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        SettingsActivity settingsScreen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        // The settings screen's fragment sits in the content view of the framework fragment
        // manager, not the support one.
        assertNotNull(settingsScreen.getFragmentManager().findFragmentById(android.R.id.content));

        // Robolectric's equalizer reports band levels only once they are set: the device's part.
        AudioEffects effects = AudioEffects.getInstance(main);
        effects.initEffects();
        Equalizer bands = effects.getEqualizer();
        for (short band = 0; band < bands.getNumberOfBands(); band++) {
            bands.setBandLevel(band, (short) 0);
        }
        assertTrue(main.onNavigationItemSelected(drawer.findItem(R.id.nav_equalizer)));
        Intent equalizer = shadowOf(main).getNextStartedActivity();
        assertEquals(EqualizerActivity.class.getName(), equalizer.getComponent().getClassName());
        EqualizerActivity equalizerScreen = Robolectric.buildActivity(EqualizerActivity.class, equalizer).setup().get();
        assertNotNull(equalizerScreen.findViewById(R.id.swEqOnOff));
    }

    /** A voice search plays once: recreated (turned, say), the main screen it opened does not search again. */
    @Test
    public void voiceSearchRunsOnceAcrossRecreation() throws Exception {
        // Every media source reports a 100000 ms duration and no preparation delay, so the matched
        // song can start playing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100000, 0));
        new File(folder.getRoot(), "Ocean Song.mp3").createNewFile();
        TestHost.startMain(folder.getRoot());
        Intent voice = new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH).putExtra(SearchManager.QUERY, "ocean song");
        // A second MainActivity is built from the voice intent itself, and the wait ends once the
        // active source has a current item.
        ActivityController<MainActivity> voiced = Robolectric.buildActivity(MainActivity.class, voice).setup();
        assertTrue(TestHost.idleUntil(() -> DockShareManager.current().getActiveSource().getStatus().getCurrentMediaItem() != null));
        // The search starts by keeping its query (playFromSearch); the recreated screen starts none.
        assertNull(ReflectionHelpers.getField(voiced.recreate().get(), "pendingSearchRequest"));
    }

    /** The device spinner's rows build from a themed context too, not only from the activity. */
    @Test
    public void deviceSpinnerRowsBuildFromAThemedContext() throws Exception {
        MainActivity main = TestHost.startMain(folder.getRoot());
        // A ContextThemeWrapper over the activity with the app theme, so the adapter cannot rely
        // on its context being the activity.
        ContextThemeWrapper themed = new ContextThemeWrapper(main, R.style.AppTheme);
        DeviceSpinnerAdapter devices = new DeviceSpinnerAdapter(themed, 1, DockShareManager.current().getDevices());
        // Row 0 is built with no view to reuse and a FrameLayout parent from the same themed
        // context; its tvDesc1 shows the first device's name.
        TextView title = (TextView) devices.getView(0, null, new FrameLayout(themed)).findViewById(R.id.tvDesc1);
        assertEquals(DockShareManager.current().getDevices().get(0).getName(), title.getText().toString());
    }
}

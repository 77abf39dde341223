/*
 * Launches SettingsActivity under Robolectric and checks that preference summaries, its static
 * readers and their side effects follow the SharedPreferences written by put(). Values are
 * committed to the default preferences while the activity is open, so the asserts rely on the
 * activity's change listeners updating summaries, AudioEffects, broadcasts and the window flag
 * straight away. find() reaches preferences through the PreferenceFragment at
 * android.R.id.content. A fresh AudioEffects is set up before each test, since it is process-wide.
 */
package com.fenvivan.dockandshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import com.fenvivan.dockandshare.Models.DeviceInfo;
import com.fenvivan.dockandshare.media.AudioEffects;
import com.fenvivan.dockandshare.server.ShareServer;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Each test starts with a new AudioEffects. */
    @Before
    public void newAudioEffects() throws Exception {
        // Replaces the AudioEffects instance so that an enabled state set in one test does not
        // carry over into the next.
        TestHost.newAudioEffects();
    }

    private void put(int keyId, String value) {
        // commit writes synchronously, so listeners and the static readers see the value before
        // the next line runs.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(keyId), value).commit();
    }

    private SettingsActivity launch() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Idling lets posted work finish so the fragment is in place before find() looks it up.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Preference find(SettingsActivity activity, int keyId) {
        // The settings fragment fills the activity's content view, and the framework
        // FragmentManager returns it by that id.
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        return fragment.findPreference(activity.getString(keyId));
    }

    /** Summaries show the stored choices, follow later changes, and the stored values read as the rules say. */
    @Test
    public void summariesAndReadersFollowStoredValues() {
        // Choices are stored as string entry values: "2" shows "Add to queue" and "3" shows "After
        // 60 minutes".
        put(R.string.pref_client_song_click_key, "2");
        put(R.string.pref_server_shutdown_key, "3");
        // Stored with surrounding spaces; the summary shows it trimmed as "Kitchen".
        put(R.string.pref_device_name_key, "  Kitchen  ");
        SettingsActivity activity = launch();

        assertEquals("Add to queue", find(activity, R.string.pref_client_song_click_key).getSummary());
        assertEquals("After 60 minutes", find(activity, R.string.pref_server_shutdown_key).getSummary());
        assertEquals("Kitchen", find(activity, R.string.pref_device_name_key).getSummary());
        assertEquals(60, SettingsActivity.getShutdownMinutes(app));

        put(R.string.pref_client_song_click_key, "1");
        // Written after launch, so the summaries below must come from the listener; "0" shows
        // "Never" and reads as -1 minutes.
        put(R.string.pref_server_shutdown_key, "0");
        assertEquals("Play next", find(activity, R.string.pref_client_song_click_key).getSummary());
        assertEquals("Never", find(activity, R.string.pref_server_shutdown_key).getSummary());
        assertEquals(-1, SettingsActivity.getShutdownMinutes(app));

        // A 61-character name that getDeviceName cuts to 50.
        put(R.string.pref_device_name_key, "0123456789012345678901234567890123456789012345678901234567890");
        assertEquals(50, SettingsActivity.getDeviceName(app).length());
        // Blank after trimming, so the name falls back to manufacturer and model.
        put(R.string.pref_device_name_key, "   ");
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, SettingsActivity.getDeviceName(app));
    }

    /** Choosing the system equalizer switches the app's effects off, saves that, and opens the system session; going back closes it. */
    @Test
    public void equalizerSettingHandsEffectsToTheSystem() {
        AudioEffects effects = AudioEffects.getInstance(app);
        effects.setEnabled(true);
        launch();

        // "1" selects the system equalizer: the app's effects turn off, their stored Enabled flag
        // becomes false (the true default makes a missing key fail), and the last broadcast opens
        // an effect control session.
        put(R.string.pref_equalizer_key, "1");
        assertFalse(effects.isEnabled());
        assertFalse(app.getSharedPreferences("DSCastAudioEffects", Context.MODE_PRIVATE).getBoolean("Enabled", true));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("android.media.action.OPEN_AUDIO_EFFECT_CONTROL_SESSION", sent.get(sent.size() - 1).getAction());

        // "0" switches back, and the last broadcast closes the session.
        put(R.string.pref_equalizer_key, "0");
        sent = shadowOf(app).getBroadcastIntents();
        assertEquals("android.media.action.CLOSE_AUDIO_EFFECT_CONTROL_SESSION", sent.get(sent.size() - 1).getAction());
    }

    /** Clearing the cache runs once per screen: a second click is not handled. */
    @Test
    public void clearCacheRunsOncePerScreen() {
        SettingsActivity activity = launch();
        Preference pref = find(activity, R.string.pref_client_clear_cache_key);

        // The first click returns true and sets the summary; the second returns false.
        assertTrue(pref.getOnPreferenceClickListener().onPreferenceClick(pref));
        assertEquals("Cache has been cleared", pref.getSummary());
        assertFalse(pref.getOnPreferenceClickListener().onPreferenceClick(pref));
    }

    /** While the share server runs, keep-screen-on holds the window on, and sharing the playlist tells how it applies. */
    @Test
    public void runningServerKeepsScreenOnAndTellsAboutSharing() throws Exception {
        ShareServer server = ShareServer.getInstance(app);
        // Sets the private running flag by reflection so the server counts as started.
        Field running = ShareServer.class.getDeclaredField("running");
        running.setAccessible(true);
        ((AtomicBoolean) running.get(server)).set(true); // the server's started state, without its sockets
        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        SettingsActivity activity = launch();
        // With the server running and keep-screen-on at its default, the window carries
        // FLAG_KEEP_SCREEN_ON.
        assertTrue((activity.getWindow().getAttributes().flags & keepOn) != 0);

        // Turning the preference off must clear the flag on the open window.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_server_screen_on_key), false).commit();
        assertEquals(0, activity.getWindow().getAttributes().flags & keepOn);

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_share_playlist_key), true).commit();
        assertTrue(SettingsActivity.isPlaylistShared(app));
        // Turning on playlist sharing while the server runs shows a dialog titled with the enable
        // text.
        assertEquals(app.getString(R.string.pref_share_playlist_title_enable), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(server.isRunning()); // holds the weakly kept server to the end
    }

    /** Refreshing music runs once per screen; the version row shows the version and, unpaid, the upgrade offer. */
    @Test
    public void refreshMusicOnceAndVersionOffersUpgrade() {
        SettingsActivity activity = launch();
        Preference refresh = find(activity, R.string.pref_refresh_music_key);
        // Same once-per-screen rule as clearing the cache.
        assertTrue(refresh.getOnPreferenceClickListener().onPreferenceClick(refresh));
        assertEquals("Music refresh initiated", refresh.getSummary());
        assertFalse(refresh.getOnPreferenceClickListener().onPreferenceClick(refresh));

        Preference version = find(activity, R.string.pref_app_version_key);
        assertEquals("Version - " + DeviceInfo.getAppVersionName(app), version.getTitle());
        // Without premium the summary begins with the upgrade offer.
        assertTrue(version.getSummary().toString().startsWith("Tap to upgrade to premium"));
    }
}

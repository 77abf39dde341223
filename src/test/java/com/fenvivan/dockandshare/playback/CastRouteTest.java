/*
 * End-to-end test of choosing a Cast route from the main screen. It gives Wi-Fi a loopback
 * address, starts MainActivity through TestHost and runs the MediaSessionService the activity
 * starts. It then publishes two Cast routes through a hand-built MediaRouteProvider and works the
 * toolbar's route chooser. It checks that a device needing guest mode is refused and that picking
 * the other one makes a CastMediaPlayer the active source. Playlist loading, the panel buttons,
 * seeking, ad counting, volume keys and disconnecting must all reach the receiver and show back in
 * the panel.
 */
package com.fenvivan.dockandshare.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.VolumeProvider;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.MediaRouteActionProvider;
import android.support.v7.media.MediaRouteDescriptor;
import android.support.v7.media.MediaRouteProvider;
import android.support.v7.media.MediaRouteProviderDescriptor;
import android.view.View;
import android.widget.TextView;

import com.fenvivan.dockandshare.DockShareManager;
import com.fenvivan.dockandshare.MainActivity;
import com.fenvivan.dockandshare.Models.MediaSource.Item.Song;
import com.fenvivan.dockandshare.R;
import com.fenvivan.dockandshare.Services.MediaSessionService;
import com.fenvivan.dockandshare.media.MediaPlaybackController;
import com.fenvivan.dockandshare.TestHost;
import com.fenvivan.dockandshare.server.MediaServer;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaStatus;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CastRouteTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private CastMediaPlayer cast;

    private MediaStatus receiver() {
        return cast.remoteMediaClient.getMediaStatus();
    }

    /**
     * A Cast device that the host's Cast service publishes shows under the main screen's route button;
     * picking it makes a CastMediaPlayer the active controller, which connects, launches the receiver
     * and loads the queue; the panel's buttons and the volume keys reach the receiver, and its status
     * comes back to the now-playing panel.
     */
    @Test
    public void pickedCastRoutePlaysTheQueueOnTheReceiver() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The phone's media server, which the receiver fetches local songs from, serves on this machine.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // WifiManager's connection info is where the app finds the phone's address, so loopback
        // sends the receiver's fetches to this same process.
        shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        MainActivity main = TestHost.startMain(folder.getRoot());
        DockShareManager manager = DockShareManager.current();
        // The system runs the media session service that the main screen starts.
        android.content.Intent session;
        // Started-service intents are drained until one names MediaSessionService, skipping
        // intents without a component. If it was never started the loop ends in a
        // NullPointerException and fails the test.
        do {
            session = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (session.getComponent() == null || !MediaSessionService.class.getName().equals(session.getComponent().getClassName()));
        // Robolectric does not run started services by itself, so the service is created and given
        // a start command here.
        Robolectric.buildService(MediaSessionService.class, session).create().startCommand(0, 1);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // Nothing in the app discovers Cast devices: Play services' route provider publishes them.
        // The host does that here with stand-in devices in the routes' extras.
        IntentFilter filter = new IntentFilter();
        // Routes carry the Cast remote playback category as their control filter, so they match
        // what the app's route button shows.
        filter.addCategory(CastMediaControlIntent.categoryForRemotePlayback());
        ArrayList<MediaRouteDescriptor> routes = new ArrayList<>();
        for (CastDevice device : new CastDevice[] {new CastDevice("cast-2", "Lobby", "Chromecast", "1.2", false),
                new CastDevice("cast-1", "Kitchen", "Chromecast", "1.2", true)}) {
            Bundle extras = new Bundle();
            // The CastDevice is stored in the route extras under Cast's device key, where a
            // controller for the route can read it back.
            extras.putParcelable("com.google.android.gms.cast.EXTRA_CAST_DEVICE", device);
            routes.add(new MediaRouteDescriptor.Builder(device.getDeviceId(), device.getFriendlyName())
                    .setExtras(extras).addControlFilter(filter).build());
        }
        // MediaRouteProvider is abstract, so an empty anonymous subclass serves only to publish
        // the descriptor.
        MediaRouteProvider castProvider = new MediaRouteProvider(app) {
        };
        castProvider.setDescriptor(new MediaRouteProviderDescriptor.Builder().addRoutes(routes).build());
        // Adding the provider to the app's own MediaRouter makes both routes visible to the route
        // button.
        manager.getMediaRouter().addProvider(castProvider);
        MediaRouteActionProvider button = (MediaRouteActionProvider) MenuItemCompat.getActionProvider(
                ((android.support.v7.widget.Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.media_route_menu_item));
        // The local controller is kept so later checks can show it is the active source again.
        DeviceController local = manager.getActiveSource();

        // A device off the phone's network needs guest mode: the code's message, no controller.
        ShadowAlertDialog chooser = shadowOf(button.showDialog());
        // Kitchen is item 1, so item 0 is Lobby, the device built with false as its last argument.
        assertEquals("Kitchen", chooser.getItems()[1].toString());
        // Picking Lobby, the device off the phone's network, shows a message dialog and leaves the
        // active source unchanged.
        chooser.clickOnItem(0);
        TextView guest = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(main.getString(R.string.cast_no_guest_mode_msg), guest.getText().toString());
        assertSame(local, manager.getActiveSource());
        button.showDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Disconnect
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // The route button lists the device; picking it selects the route.
        shadowOf(button.showDialog()).clickOnItem(1);
        // Picking Kitchen swaps the manager's active source for a CastMediaPlayer.
        assertTrue(manager.getActiveSource() instanceof CastMediaPlayer);
        cast = (CastMediaPlayer) manager.getActiveSource();
        assertEquals("Kitchen", cast.getName());
        // Connects, launches the receiver app (the code's own receiver id is blanked; the stand-in
        // accepts any) and asks its status.
        assertTrue(TestHost.idleUntil(() -> receiver() != null));

        // The phone's media server runs while a remote controller is active: the receiver fetches from it.
        assertNotNull(MediaServer.getExistingInstance());
        Song first = new Song(manager.getDataSource(), "11", "Album", "21", "Artist", "31", "First", 180000, 1, 4000, "audio/mpeg", "/music/first.mp3");
        Song second = new Song(manager.getDataSource(), "12", "Album", "21", "Artist", "31", "Second", 200000, 2, 4000, "audio/mpeg", "/music/second.mp3");
        Song third = new Song(manager.getDataSource(), "13", "Album", "21", "Artist", "31", "Third", 210000, 3, 4000, "audio/mpeg", "/music/third.mp3");
        // playList with a null callback; its effect is followed through the panel and the receiver
        // status, not a response.
        cast.playList(new ArrayList<>(Arrays.asList(first, second, third)), null).execute();
        TextView title = (TextView) main.findViewById(R.id.csf_songTitle);
        // Both the title and the pause button are waited for, since the panel updates only as the
        // receiver's status comes back.
        assertTrue(TestHost.idleUntil(() -> "First".equals(title.getText().toString())
                && main.findViewById(R.id.csf_pauseBtn).getVisibility() == View.VISIBLE));
        assertEquals(MediaStatus.PLAYER_STATE_PLAYING, receiver().getPlayerState());
        assertEquals(2, receiver().getQueueItemCount());

        // The pause button must reach the receiver, and the panel must then switch to showing its
        // play button.
        main.findViewById(R.id.csf_pauseBtn).performClick();
        assertTrue(TestHost.idleUntil(() -> receiver().getPlayerState() == MediaStatus.PLAYER_STATE_PAUSED
                && main.findViewById(R.id.csf_playBtn).getVisibility() == View.VISIBLE));

        // A 60000 ms seek must show on the receiver and as "1:00" in the panel's current-position
        // field.
        cast.seekTo(60000, null).execute();
        assertTrue(TestHost.idleUntil(() -> receiver().getStreamPosition() == 60000
                && "1:00".equals(((TextView) main.findViewById(R.id.csf_seekCurrent)).getText().toString())));

        // Next and previous must change both the panel title and the title in the receiver's media
        // metadata.
        main.findViewById(R.id.csf_nextBtn).performClick();
        assertTrue(TestHost.idleUntil(() -> "Second".equals(title.getText().toString())));
        assertEquals("Second", receiver().getMediaInfo().getMetadata().getString("com.google.android.gms.cast.metadata.TITLE"));

        main.findViewById(R.id.csf_previousBtn).performClick();
        assertTrue(TestHost.idleUntil(() -> "First".equals(title.getText().toString())));
        assertEquals("First", receiver().getMediaInfo().getMetadata().getString("com.google.android.gms.cast.metadata.TITLE"));

        // Next and previous are ad opportunities (pause is none); the ads stand-in loads no ad, so nothing holds playback.
        assertEquals(2, app.getSharedPreferences("ads_shared_pref_settings", Context.MODE_PRIVATE).getInt("nbr_iAd_opportunities", 0));
        // With no ad loaded, the manager is not busy, so the track changes above were not held
        // back.
        assertFalse(com.fenvivan.dockandshare.media.InterstitialAdManager.getInstance(app).isAdBusy());

        // Volume keys: with a remote controller active, the system hands them to the volume provider
        // that the media session plays to remotely with (0-30, the receiver's 1.0 is 30).
        MediaPlaybackController volume = MediaPlaybackController.getInstance();
        // The provider is read from the platform MediaSession's private mVolumeProvider field,
        // which holds it when playback is remote.
        VolumeProvider provider = ReflectionHelpers.getField(volume.getMediaSession().getMediaSession(), "mVolumeProvider");
        assertNotNull(provider);
        assertEquals(30, provider.getCurrentVolume());
        // One step down from 30 gives 29, which the receiver gets as 29/30. The doubles are
        // compared with a 1e-9 tolerance.
        provider.onAdjustVolume(AudioManager.ADJUST_LOWER);
        assertTrue(TestHost.idleUntil(() -> Math.abs(receiver().getStreamVolume() - 29 / 30.0) < 1e-9));
        assertEquals(29, volume.getCurrentVolume());
        // 24 on the 0-30 scale is 24/30 = 0.8 on the receiver.
        provider.onSetVolumeTo(24);
        assertTrue(TestHost.idleUntil(() -> Math.abs(receiver().getStreamVolume() - 0.8) < 1e-9));
        // Once both requests have finished, the shown volume follows what the receiver reports.
        assertTrue(TestHost.idleUntil(() -> (int) ReflectionHelpers.getField(volume, "pendingVolumeRequests") == 0));
        // The volume is changed on the receiver directly, as if from elsewhere: 0.5 times 30 must
        // show as 15 in the controller.
        cast.remoteMediaClient.setStreamVolume(cast.apiClient, 0.5);
        assertTrue(TestHost.idleUntil(() -> volume.getCurrentVolume() == 15));

        // Disconnecting stops the receiver's own media and returns playback to the phone.
        button.showDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // After disconnecting, the saved local controller is active again and the receiver reports
        // PLAYER_STATE_IDLE.
        assertSame(local, manager.getActiveSource());
        assertEquals(MediaStatus.PLAYER_STATE_IDLE, receiver().getPlayerState());
    }
}

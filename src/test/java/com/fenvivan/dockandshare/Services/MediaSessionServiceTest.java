/*
 * Builds three 180-second Song items, plays them through the manager's active DeviceController and
 * creates MediaSessionService, then waits until the player is active and a notification is posted.
 * tapAction reads the notification's action PendingIntents and delivers each saved intent to the
 * service through startCommand. pressKey goes through MediaButtonReceiver and the started-service
 * queue, and the noisy-output broadcast is sent directly. Every step waits with TestHost.idleUntil
 * on the player's status. The second test lengthens the media and checks that a reported source
 * error does not stop the service while a song still plays.
 */
package com.fenvivan.dockandshare.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.media.session.MediaButtonReceiver;
import android.view.KeyEvent;

import com.fenvivan.dockandshare.DockShareManager;
import com.fenvivan.dockandshare.Models.MediaSource.Item.MediaSourceItem;
import com.fenvivan.dockandshare.Models.MediaSource.Item.Song;
import com.fenvivan.dockandshare.TestHost;
import com.fenvivan.dockandshare.playback.DeviceController;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The media notification's actions, the media buttons and a noisy output drive the phone's own player. */
@RunWith(RobolectricTestRunner.class)
public class MediaSessionServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ArrayList<Song> songs = new ArrayList<>();
    private DeviceController player;
    private ServiceController<MediaSessionService> service;

    @Before
    public void setUp() throws Exception {
        // Every ShadowMediaPlayer reports 180000 ms for any source, so each prepared song lasts
        // three minutes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        DockShareManager manager = DockShareManager.obtain(app);
        // The active source is the phone's own player, the one the session controls.
        player = manager.getActiveSource();
        for (int i = 1; i <= 3; i++) {
            // The ids "1" to "3" and the titles Song 1 to Song 3 keep the songs distinct, so
            // equality with current() tells which one plays.
            songs.add(new Song(manager.getDataSource(), String.valueOf(i), "Album", "10", "Artist", "20",
                    "Song " + i, 180000, i, 4000000, "audio/mpeg", "/music/song" + i + ".mp3"));
        }
        // The service is created before playback starts, and the wait below requires both an
        // active player and a posted notification.
        service = Robolectric.buildService(MediaSessionService.class).create();
        player.playList(songs, null).execute(1);
        assertTrue(TestHost.idleUntil(() -> player.getStatus().isActiveState() && notification() != null));
    }

    private Notification notification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the first notification is read; the result stays null until one is posted, which
        // the idleUntil conditions rely on.
        return shadowOf(nm).getAllNotifications().isEmpty() ? null : shadowOf(nm).getAllNotifications().get(0);
    }

    private MediaSourceItem current() {
        return player.getStatus().getCurrentMediaItem();
    }

    /**
     * Fires the notification's action at the index, as the system hands its PendingIntent to the service,
     * once the notification shows the action (it is rebuilt when the status change reaches the service).
     */
    private void tapAction(int index, String action) throws Exception {
        // The action at an index changes with the state (pause while playing, play while paused),
        // so the wait is for the expected action string before it is fired.
        assertTrue(TestHost.idleUntil(() -> action.equals(savedIntent(index).getAction())));
        // Three actions: prev at 0, play or pause at 1, next at 2.
        assertEquals(3, notification().actions.length);
        service.withIntent(savedIntent(index)).startCommand(0, 1);
    }

    private Intent savedIntent(int index) {
        // getSavedIntent gives the Intent wrapped by the PendingIntent without sending it.
        return shadowOf(notification().actions[index].actionIntent).getSavedIntent();
    }

    /**
     * The notification's prev/play-pause/next actions drive the player; a media button reaches this service
     * through the manifest's receiver; unplugged headphones (a noisy output) pause. One method, as the
     * player and session are process-wide.
     */
    @Test
    public void notificationActionsMediaButtonAndNoisyOutput() throws Exception {
        tapAction(1, "mediapause");
        assertTrue(TestHost.idleUntil(() -> !player.getStatus().isActiveState()));
        tapAction(1, "mediaplay");
        assertTrue(TestHost.idleUntil(() -> player.getStatus().isActiveState()));
        // Next moves from songs.get(0) to songs.get(1), and the prev below moves back to
        // songs.get(0).
        tapAction(2, "mediaplaynext");
        assertTrue(TestHost.idleUntil(() -> songs.get(1).equals(current())));
        tapAction(0, "mediaplayprev");
        assertTrue(TestHost.idleUntil(() -> songs.get(0).equals(current())));

        // After the prev the player is on the first song, and the next key must leave it playing.
        pressKey(KeyEvent.KEYCODE_MEDIA_NEXT);

        assertTrue(TestHost.idleUntil(() -> player.getStatus().isActiveState()));
        // The broadcast reaches the service's receiver when the looper idles, and the player must
        // then leave the active state.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertTrue(TestHost.idleUntil(() -> !player.getStatus().isActiveState()));
    }

    /** A source's error schedules a stop in 5 min; a song that still plays then (10 min long) keeps the service. */
    @Test
    public void sourceErrorLeavesTheServiceWhilePlaying() throws Exception {
        // Players created from now on report 600000 ms, so the third song lasts ten minutes,
        // longer than the six minutes advanced below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        player.play(songs.get(2), null).execute(1);
        assertTrue(TestHost.idleUntil(() -> songs.get(2).equals(current()) && player.getStatus().isActiveState()));
        // The error is reported for the playing source through the manager's current instance.
        DockShareManager.current().notifySourceState(player, new DeviceController.ErrorInfo(4, new IOException("No Wifi")));
        // Six minutes passes the five-minute stop, which finds the song still playing, so the
        // service must not have stopped itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(player.getStatus().isActiveState());
    }

    private void pressKey(int code) {
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        // onReceive is called directly; the receiver turns the key event into a service start,
        // which is then taken from the shadow queue.
        new MediaButtonReceiver().onReceive(app, button);
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        // The started intent must name MediaSessionService before it is delivered as a start
        // command.
        assertEquals(MediaSessionService.class.getName(), started.getComponent().getClassName());
        service.withIntent(started).startCommand(0, 1);
    }
}

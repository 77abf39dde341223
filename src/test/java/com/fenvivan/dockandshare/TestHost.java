/*
 * Static helpers for the Robolectric tests that start the whole app. startMain installs the
 * MediaStoreStandIn, permissions and billing binding, then drives SplashActivity through to
 * MainActivity, leaving mediaStore and main set for the calling test. Both statics are overwritten
 * by every call. wav writes tagged audio fixtures for the MediaStoreStandIn to read. idleUntil and
 * findList let a test wait on lists that load in the background, and onLoopbackWifi and
 * newAudioEffects change process-wide state between tests.
 */
package com.fenvivan.dockandshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.android.providers.media.MediaStoreStandIn;
import com.android.vending.billing.BillingServiceStandIn;
import com.fenvivan.dockandshare.Models.ServerResponse;
import com.fenvivan.dockandshare.media.AudioEffects;
import com.fenvivan.dockandshare.media.Premium;
import com.fenvivan.dockandshare.media.QueuedTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** The host's part for tests that start the app: MediaStore, permissions, billing binding; then the splash. */
public class TestHost {
    /**
     * Set by the latest startMain call, null before the first one.
     */
    public static MediaStoreStandIn mediaStore;
    /** The main screen's lifecycle, as the system drives it (e.g. to recreate it). */
    public static ActivityController<MainActivity> main;

    /** Gives the host a MediaStore over the audio files in the folder, then starts the app as its launcher does. */
    public static MainActivity startMain(File musicFolder) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        mediaStore = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        mediaStore.addFolder(musicFolder);
        // Granted before the splash is built, so its first permission check already passes.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Any bindService whose intent filterEquals the Premium bind intent receives this binder,
        // reported under the given component name.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Premium.createBindIntent(app),
                new ComponentName("com.android.vending", "BillingService"), new BillingServiceStandIn().onBind(null));

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // No ad shows (the ad service stand-in), so the splash opens the main screen by its timeout at the latest.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        Intent started = shadowOf(splash).getNextStartedActivity();
        assertNotNull(started);
        // Fails the calling test when the splash opened nothing or opened another screen.
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // Built from the splash's own intent, so MainActivity sees whatever extras the splash put
        // on it; the controller is kept for recreate.
        main = Robolectric.buildActivity(MainActivity.class, started).setup();
        // Runs tasks that setup posted, so the returned screen has settled.
        shadowOf(Looper.getMainLooper()).idle();
        return main.get();
    }

    /** Keeps a task's answer for the test that waits for it. */
    public static class Result extends QueuedTask.ResponseCallback {
        /**
         * onComplete may run on a worker thread; volatile makes the write visible to the test
         * thread that polls this field.
         */
        public volatile ServerResponse response;

        @Override
        public void onComplete(ServerResponse resp) {
            response = resp;
        }

        @Override
        public String getSourceId() {
            return "test";
        }

        @Override
        public boolean requestFromActivityUIAction() {
            return false;
        }
    }

    /** The phone on a connected Wi-Fi network at this machine's loopback address; returns the network's info. */
    public static NetworkInfo onLoopbackWifi() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Arguments: detailed state, wifi type, subtype 0, available, and state, all connected.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Registered as network 100; the returned info is what a caller makes the active network,
        // as Start does.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).addNetwork(ShadowNetwork.newInstance(100), wifi);
        WifiInfo address = ShadowWifiInfo.newInstance();
        // Loopback, so any server the app looks for on the network is on this machine.
        shadowOf(address).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(address);
        return wifi;
    }

    /** AudioEffects is a process-wide singleton bound to the context that made it; this drops it for a new one. */
    public static void newAudioEffects() throws Exception {
        // The static field must keep the name "instance"; a rename makes getDeclaredField throw
        // NoSuchFieldException. After it is nulled, the next getInstance builds a new object.
        Field instance = AudioEffects.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Runs the main looper until the condition holds (background work comes back through it), 20 s at most. */
    public static boolean idleUntil(Callable<Boolean> condition) throws Exception {
        // 400 rounds with 50 ms real sleeps make about 20 s. idle only runs tasks already due and
        // never advances the clock; an exception thrown by the condition propagates.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /**
     * Depth-first, the view itself before its children and children in order; returns the first
     * AbsListView found, or null when there is none.
     */
    public static AbsListView findList(View view) {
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

    /**
     * A WAV file of silence (8 kHz, 16 bit, mono) in the folder, with the title, artist and album given (in that
     * order, each optional) in its LIST/INFO chunk; the MediaStore stand-in reads the tags and the duration.
     */
    public static File wav(File folder, String name, int seconds, String... tags) throws Exception {
        // Body of the LIST chunk: "INFO", then one subchunk per tag, made of an id, a
        // little-endian length and the text.
        ByteArrayOutputStream info = new ByteArrayOutputStream();
        info.write("INFO".getBytes(StandardCharsets.US_ASCII));
        // At most three tags; a fourth would index past the ids array.
        String[] ids = {"INAM", "IART", "IPRD"};
        for (int i = 0; i < tags.length; i++) {
            // The length counts the NUL terminator. "Alpha" gives 6 bytes, already even; "Beta"
            // gives 5, so one pad byte follows while the length field stays 5, keeping chunks at
            // even offsets.
            byte[] text = (tags[i] + "\0").getBytes(StandardCharsets.UTF_8);
            info.write(ids[i].getBytes(StandardCharsets.US_ASCII));
            info.write(le(text.length));
            info.write(text);
            if ((text.length & 1) == 1) info.write(0);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The RIFF body begins with the WAVE form type and a 16-byte fmt chunk.
        out.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        out.write(le(16));
        // Format tag 1 (PCM) and 1 channel, each a little-endian 16-bit value.
        out.write(new byte[] {1, 0, 1, 0});
        out.write(le(8000));
        // Byte rate: 8000 samples × 2 bytes × 1 channel = 16000 per second.
        out.write(le(16000));
        // Block align 2 bytes, then 16 bits per sample.
        out.write(new byte[] {2, 0, 16, 0});
        out.write("LIST".getBytes(StandardCharsets.US_ASCII));
        out.write(le(info.size()));
        info.writeTo(out);
        out.write("data".getBytes(StandardCharsets.US_ASCII));
        // seconds × 16000 zero bytes of silence, so 1 s is 16000 bytes, which the byte rate turns
        // back into 1 s.
        out.write(le(seconds * 16000));
        out.write(new byte[seconds * 16000]);
        File f = new File(folder, name);
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write("RIFF".getBytes(StandardCharsets.US_ASCII));
            // The RIFF size leaves out the 8-byte RIFF header. With no tags and 1 s, it is 4 + 24
            // + 12 + 8 + 16000 = 16048.
            o.write(le(out.size()));
            out.writeTo(o);
        }
        return f;
    }

    /**
     * Little-endian, lowest byte first: 16000 (0x3E80) becomes 80 3E 00 00.
     */
    private static byte[] le(int v) {
        return new byte[] {(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }
}

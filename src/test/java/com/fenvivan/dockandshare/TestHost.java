package com.fenvivan.dockandshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.android.providers.media.MediaStoreStandIn;
import com.android.vending.billing.BillingServiceStandIn;
import com.fenvivan.dockandshare.media.Premium;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The host's part for tests that start the app: MediaStore, permissions, billing binding; then the splash. */
public class TestHost {
    public static MediaStoreStandIn mediaStore;

    /** Gives the host a MediaStore over the audio files in the folder, then starts the app as its launcher does. */
    public static MainActivity startMain(File musicFolder) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        mediaStore = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        mediaStore.addFolder(musicFolder);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Premium.createBindIntent(app),
                new ComponentName("com.android.vending", "BillingService"), new BillingServiceStandIn().onBind(null));

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // No ad shows (the ad service stand-in), so the splash opens the main screen by its timeout at the latest.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        Intent started = shadowOf(splash).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Runs the main looper until the condition holds (background work comes back through it), 10 s at most. */
    public static boolean idleUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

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
}

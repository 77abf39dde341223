package com.fenvivan.dockandshare;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.android.providers.media.MediaStoreStandIn;
import com.android.vending.billing.BillingServiceStandIn;
import com.fenvivan.dockandshare.Services.DiscoveryService;
import com.fenvivan.dockandshare.Services.MediaSessionService;
import com.fenvivan.dockandshare.media.Premium;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app the way its launcher does, with Robolectric as the host: the MediaStore stand-in
 * holds the audio files of the folder -Dmusic names, the billing, DiscoveryService and
 * MediaSessionService bindings get their services' binders, the launcher activity runs its course to
 * MainActivity, and a picture of the main screen goes to -Dshot (default target/start.png).
 * Run: mvn -q test -Dtest=Start -Dmusic=/path/to/folder
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class Start {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication host = shadowOf(app);
    private final List<Intent> bound = new ArrayList<>();
    private Activity shown;

    @Test
    public void start() throws Exception {
        File music = new File(System.getProperty("music", "."));
        File shot = new File(System.getProperty("shot", "target/start.png")).getAbsoluteFile();
        MediaStoreStandIn mediaStore = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        int songs = mediaStore.addFolder(music);
        System.out.println("MediaStore stand-in: " + songs + " audio files from " + music.getAbsolutePath());

        // Installed with its runtime permissions granted (as by `adb install -g`).
        host.grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        bindable(Premium.createBindIntent(app), BillingServiceStandIn.class);
        bindable(new Intent(app, DiscoveryService.class), DiscoveryService.class);
        bindable(new Intent(app, MediaSessionService.class), MediaSessionService.class);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(launch, 0);
        ComponentName splash = new ComponentName(app.getPackageName(), launchers.get(0).activityInfo.name);
        Activity activity = start(launch.setComponent(splash).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        Intent next;
        while ((next = host.getNextStartedActivity()) != null) {
            ResolveInfo r = app.getPackageManager().resolveActivity(next, 0);
            if (r == null) {
                System.out.println("No activity for " + next);
                continue;
            }
            activity = start(next.setClassName(app, r.activityInfo.name));
        }

        String tab = System.getProperty("tab", "Songs"); // the tab the user taps, as on a phone
        ArrayList<View> tabs = new ArrayList<>();
        activity.findViewById(R.id.sliding_tabs).findViewsWithText(tabs, tab, View.FIND_VIEWS_WITH_TEXT);
        if (!tabs.isEmpty()) {
            tap(activity, tabs.get(0));
            idle(10);
            System.out.println("Tapped the " + tab + " tab");
        }

        shot.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(shot)) {
            frame().compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("Main screen (" + activity.getClass().getName() + ") drawn to " + shot);
    }

    /** Builds the intent's activity as the host does, runs its main looper and the services it starts. */
    private Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = shown = Robolectric.buildActivity(type, intent).setup().get();
        System.out.println("Started " + type.getName());
        for (int i = 0; i < 40 && !activity.isFinishing(); i++) { // 20 s of the app's time, with its worker threads
            idle(1);
            Intent service;
            while ((service = host.getNextStartedService()) != null) {
                ResolveInfo r = app.getPackageManager().resolveService(service, 0);
                if (bound.stream().anyMatch(service::filterEquals)) continue; // bound, not started
                if (r == null) {
                    System.out.println("No service for " + service);
                    continue;
                }
                Class<? extends Service> s = Class.forName(r.serviceInfo.name).asSubclass(Service.class);
                Robolectric.buildService(s, service).create().startCommand(0, 1);
                System.out.println("Started service " + s.getName() + " (" + service.getAction() + ")");
            }
        }
        return activity;
    }

    /** A finger's tap at the middle of the view, dispatched to the window as the host does. */
    private void tap(Activity activity, View view) throws InterruptedException {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(1);
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Runs the main looper for steps of half a second of the app's time, letting worker threads run,
     *  and draws a frame of the screen after each step, as the display does. */
    private void idle(int steps) throws InterruptedException {
        for (int i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(50);
            if (!shown.isFinishing()) frame();
        }
    }

    /** The shown activity's window drawn into a bitmap. */
    private Bitmap frame() {
        View v = shown.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    /** What the host does on bindService: creates the service and hands its binder to the caller. */
    private void bindable(Intent intent, Class<? extends Service> service) {
        ServiceController<? extends Service> c = Robolectric.buildService(service, intent).create();
        IBinder binder = c.get().onBind(intent);
        bound.add(intent);
        host.setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, service), binder);
    }
}

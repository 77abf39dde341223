/*
 * Drives the app's launch inside Robolectric and writes one screenshot. start() prepares the host
 * first (a MediaStoreStandIn over the folder, storage permissions, optional wifi, two service
 * bindings), then builds the launcher activity and follows every activity it queues. start(Intent)
 * stores the newest activity in shown, and tap, idle and frame all act on that field. idle drains
 * started-service intents after each step and consults bound, so bindable must run before the
 * first activity is built.
 */
package com.fenvivan.dockandshare;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.android.providers.media.MediaStoreStandIn;
import com.android.vending.billing.BillingServiceStandIn;
import com.fenvivan.dockandshare.Services.DiscoveryService;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts the app the way its launcher does, with Robolectric as the host (not a test: the pom's
 * surefire excludes it). The host's parts Robolectric lacks: the MediaStore stand-in holds the audio
 * files of the folder -Dmusic names; the billing and DiscoveryService bindings get their services'
 * binders; started services are created and handed their intents; frames are drawn. The launcher
 * activity runs its course to MainActivity, the user taps the -Dtab tab (default Songs), and the
 * screen goes to the PNG file -Dshot names (default target/start.png). -Dwifi=true puts the phone on
 * wifi at the loopback address, so the app also looks for media servers on the network.
 * Run: mvn -q test -Dtest=Start -Dmusic=/path/to/folder
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class Start {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication host = shadowOf(app);
    /**
     * Intents registered by bindable, mapped to their service class name; idle matches started
     * intents against these keys with filterEquals, which ignores extras.
     */
    private final Map<Intent, String> bound = new HashMap<>();
    /**
     * One controller per service class name, so a second start of the same class reuses the
     * created service and only delivers another command.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The newest activity built by start(Intent); tap, idle and frame read it, and it is null
     * until the first start.
     */
    private Activity shown;

    @Test
    public void start() throws Exception {
        // Without -Dmusic the working directory is scanned.
        File music = new File(System.getProperty("music", "."));
        File shot = new File(System.getProperty("shot", "target/start.png")).getAbsoluteFile();
        MediaStoreStandIn mediaStore = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        int songs = mediaStore.addFolder(music);
        System.out.println("MediaStore stand-in: " + songs + " audio files from " + music.getAbsolutePath());

        // Installed with its runtime permissions granted (as by `adb install -g`).
        host.grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Boolean.getBoolean is true only when the property reads "true" (any case); an absent
        // property leaves the default network untouched.
        if (Boolean.getBoolean("wifi")) {
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(TestHost.onLoopbackWifi());
        }
        // Registered before the launcher activity exists, so a bind made during its setup already
        // finds a binder.
        bindable(Premium.createBindIntent(app), BillingServiceStandIn.class);
        bindable(new Intent(app, DiscoveryService.class), DiscoveryService.class);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Takes the first match; a package with no launcher activity makes get(0) throw.
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(launch, 0);
        Activity activity = start(launch.setClassName(app, launchers.get(0).activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        Intent next;
        // getNextStartedActivity pops queued intents in order, and each start idles long enough to
        // queue the next one; with a splash that opens MainActivity, the loop runs once and then
        // sees null.
        while ((next = host.getNextStartedActivity()) != null) {
            ResolveInfo r = app.getPackageManager().resolveActivity(next, 0);
            // An intent nothing resolves is skipped, and the loop goes on with the next queued
            // one.
            if (r == null) {
                System.out.println("No activity for " + next);
                continue;
            }
            // The resolved class name is written into the intent because start(Intent) loads the
            // class from the component.
            activity = start(next.setClassName(app, r.activityInfo.name));
        }

        String tab = System.getProperty("tab", "Songs");
        ArrayList<View> tabs = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the searched text, ignoring case,
        // so "song" also finds a "Songs" tab; when nothing matches, no tap happens and the
        // screenshot is still written.
        activity.findViewById(R.id.sliding_tabs).findViewsWithText(tabs, tab, View.FIND_VIEWS_WITH_TEXT);
        if (!tabs.isEmpty()) {
            tap(tabs.get(0));
            System.out.println("Tapped the " + tab + " tab");
        }

        // shot is absolute, so getParentFile is never null here.
        shot.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(shot)) {
            // The quality argument is ignored for PNG, which is lossless.
            frame().compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("Main screen (" + activity.getClass().getName() + ") drawn to " + shot);
    }

    /** Builds the intent's activity as the host does, then runs it for 10 s of its time, or until it finishes. */
    private Activity start(Intent intent) throws Exception {
        // The component must already be set; both callers set the class name first.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        shown = Robolectric.buildActivity(type, intent).setup().get();
        System.out.println("Started " + type.getName());
        // At most 20 half-second steps, 10 s of app time, stopping early once the activity calls
        // finish, as a splash does when it hands over.
        for (int i = 0; i < 20 && !shown.isFinishing(); i++) idle(1);
        return shown;
    }

    /** A finger's tap at the middle of the view, dispatched to the window as the host does. */
    private void tap(View view) throws Exception {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Window coordinates of the centre: at (100, 200) with a view 80 by 40, the tap lands at
        // (140, 220).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        View window = shown.getWindow().getDecorView();
        // Down and up use the same point, so the window sees a tap and not a drag.
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 ms of app time after the down, well short of a long press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Two seconds of app time let what the tap sets off load and draw.
        idle(4);
    }

    /**
     * Runs the main looper for steps of half a second of the app's time, letting worker threads run;
     * after each step it hands started services their intents and draws a frame of the screen, as
     * the display does (frames end scrolls).
     */
    private void idle(int steps) throws Exception {
        for (int i = 0; i < steps; i++) {
            // Advances the main looper's clock by 500 ms and runs every task that falls due in
            // that time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // A real pause, because advancing the looper's clock does not run the background
            // threads.
            Thread.sleep(50);
            Intent service;
            // Drains every queued start, including any queued by a service's own startCommand
            // during this loop.
            while ((service = host.getNextStartedService()) != null) {
                // A copy the lambda can capture, since service is reassigned on each pass.
                Intent key = service;
                String name = bound.entrySet().stream().filter(e -> e.getKey().filterEquals(key))
                        .map(Map.Entry::getValue).findFirst().orElse(null);
                // Intents that match a bindable registration are skipped; their service was
                // created once, in bindable.
                if (name != null) { // bound: the binder is already there
                    System.out.println("Bound service " + name);
                    continue;
                }
                ResolveInfo r = app.getPackageManager().resolveService(service, 0);
                if (r == null) {
                    System.out.println("No service for " + service);
                    continue;
                }
                Class<? extends Service> s = Class.forName(r.serviceInfo.name).asSubclass(Service.class);
                ServiceController<? extends Service> c = services.get(s.getName());
                if (c == null) services.put(s.getName(), c = Robolectric.buildService(s, service).create());
                // Every command is given start id 1 and no flags.
                c.withIntent(service).startCommand(0, 1);
                System.out.println("Started service " + s.getName() + " (" + service.getAction() + ")");
            }
            // Skipped once the activity is finishing; the drawn bitmap is thrown away.
            if (!shown.isFinishing()) frame();
        }
    }

    /** The shown activity's window drawn into a bitmap. */
    private Bitmap frame() {
        View v = shown.getWindow().getDecorView();
        // createBitmap throws for a width or height of 0, which is what a decor view that has not
        // been laid out reports.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    /** What the host does on bindService: creates the service and hands its binder to the caller. */
    private void bindable(Intent intent, Class<? extends Service> service) {
        // The service is created once, here; its binder is what every later bindService with a
        // filterEquals-equal intent receives.
        Service s = Robolectric.buildService(service, intent).create().get();
        bound.put(intent, service.getName());
        host.setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, service), s.onBind(intent));
    }
}

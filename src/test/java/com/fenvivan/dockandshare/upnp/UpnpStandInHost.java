/*
 * Prepares the Robolectric host for the UPnP tests. It marks the phone as on a loopback wifi
 * network and makes DiscoveryService bindable, then starts MainActivity. It also offers
 * discovered, which polls longer for devices to appear, and spinnerPosition, which finds a device
 * by name in the toolbar spinner.
 */
package com.fenvivan.dockandshare.upnp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.Spinner;

import com.fenvivan.dockandshare.MainActivity;
import com.fenvivan.dockandshare.R;
import com.fenvivan.dockandshare.Services.DiscoveryService;
import com.fenvivan.dockandshare.TestHost;
import com.fenvivan.dockandshare.device.MediaSourceDevice;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The host's part for the UPnP jobs: the phone on wifi, DiscoveryService bindable (as Start -Dwifi=true), then the app. */
class UpnpStandInHost {
    static MainActivity startMainOnWifi(File music) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The phone's wifi address is this machine's loopback, where MediaServer's links point.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(TestHost.onLoopbackWifi());
        // Robolectric starts no service on bindService: the created service's binder is handed over.
        DiscoveryService discovery = Robolectric.buildService(DiscoveryService.class).create().get();
        // Any bindService call for DiscoveryService now gets this instance's binder, so the app
        // and the test share the one created service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DiscoveryService.class), discovery.onBind(null));
        // The wifi and binding setup must come first, because the activity may bind and check
        // connectivity as it starts.
        return TestHost.startMain(music);
    }

    /** Runs the main looper until the device shows up (discovery is slower on a busy machine), 30 s at most. */
    static boolean discovered(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // The three waits stop at the first one that succeeds, so a quick discovery costs only one
        // wait.
        return TestHost.idleUntil(condition) || TestHost.idleUntil(condition) || TestHost.idleUntil(condition);
    }

    /** The position of the named device in the toolbar's device spinner, or -1. */
    static int spinnerPosition(MainActivity main, String name) {
        Spinner spinner = main.findViewById(R.id.spinner_nav);
        for (int i = 0; i < spinner.getCount(); i++) {
            // Every spinner item is assumed to be a MediaSourceDevice; any other item type would
            // throw a ClassCastException here.
            if (name.equals(((MediaSourceDevice) spinner.getItemAtPosition(i)).getName())) {
                return i;
            }
        }
        return -1;
    }
}

/*
 * Checks that discovery shows a MediaServerStandIn in the device spinner and a
 * MediaRendererStandIn in the route chooser, and that both disappear once their hosts close. Route
 * presence is read by opening the toolbar's route dialog, reading its list, and closing it again.
 * Each check polls the main looper through UpnpStandInHost.discovered or idleUntil.
 */
package com.fenvivan.dockandshare.upnp;

import static com.fenvivan.dockandshare.TestHost.idleUntil;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.MenuItemCompat;
import android.app.AlertDialog;
import android.support.v7.app.MediaRouteActionProvider;
import android.support.v7.widget.Toolbar;
import android.widget.ListAdapter;

import com.fenvivan.dockandshare.MainActivity;
import com.fenvivan.dockandshare.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import upnpdevices.LoopbackDeviceHost;
import upnpdevices.MediaRendererStandIn;
import upnpdevices.MediaServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class UpnpDiscoveryJobTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static boolean routeListed(MainActivity main, String name) {
        MediaRouteActionProvider button = (MediaRouteActionProvider) MenuItemCompat.getActionProvider(
                ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.media_route_menu_item));
        // showDialog is called directly on the provider. The dialog is dismissed at once, so
        // repeated polling does not stack dialogs.
        AlertDialog dialog = button.showDialog();
        // The list view may be null, and that counts as no routes listed.
        ListAdapter routes = dialog.getListView() == null ? null : dialog.getListView().getAdapter();
        dialog.dismiss();
        for (int i = 0; routes != null && i < routes.getCount(); i++) {
            // The items are the route names given to setItems, so String.valueOf compares names.
            if (name.equals(String.valueOf(routes.getItem(i)))) {
                return true;
            }
        }
        return false;
    }

    /** Job 1: with discovery on, the stand-in server appears in the device spinner and the renderer in the route list; both go when they leave. */
    @Test
    public void standInServerJoinsTheDeviceSpinnerAndRendererTheRouteListUntilTheyLeave() throws Exception {
        LoopbackDeviceHost server = new MediaServerStandIn().start("Stand-in Server", "standin-server");
        LoopbackDeviceHost renderer = new MediaRendererStandIn().start("Stand-in Renderer", "standin-renderer");
        MainActivity main = UpnpStandInHost.startMainOnWifi(folder.getRoot());
        try {
            assertTrue("server in the spinner", UpnpStandInHost.discovered(() -> UpnpStandInHost.spinnerPosition(main, "Stand-in Server") >= 0));
            assertTrue("renderer in the route list", UpnpStandInHost.discovered(() -> routeListed(main, "Stand-in Renderer")));
            // Closing the hosts is what the departure checks below wait for.
            server.close();
            renderer.close();
            // Departure gets one idleUntil wait, not the three of discovered.
            assertTrue("server left", idleUntil(() -> UpnpStandInHost.spinnerPosition(main, "Stand-in Server") < 0));
            assertTrue("renderer left", idleUntil(() -> !routeListed(main, "Stand-in Renderer")));
        } finally {
            // Closing again here stops both hosts when an assertion fails before they were closed
            // above.
            server.close();
            renderer.close();
        }
    }
}

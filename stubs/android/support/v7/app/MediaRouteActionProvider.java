// Stand-in for mediarouter-v7's MediaRouteActionProvider (served by no registry here): the route
// button of an action bar. With the default route selected it lists the enabled routes that match
// its selector and selects the one picked; with another route selected it offers to disconnect.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.view.ActionProvider;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;

public class MediaRouteActionProvider extends ActionProvider {
    private final MediaRouter router;
    private MediaRouteSelector selector;

    public MediaRouteActionProvider(Context context) {
        super(context);
        router = MediaRouter.getInstance(context);
    }

    public void setRouteSelector(MediaRouteSelector selector) {
        // This stub accepts a null selector and then lists no routes, unlike mediarouter-v7, whose
        // setRouteSelector throws on null.
        this.selector = selector;
    }

    @Override
    public View onCreateActionView() {
        // mediarouter-v7 returns a MediaRouteButton that opens its own chooser and controller
        // dialogs. This stub returns a plain Button labelled Cast, and every route choice goes
        // through the single AlertDialog built in showDialog.
        Button button = new Button(getContext());
        button.setText("Cast");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog();
            }
        });
        return button;
    }

    @Override
    public boolean onPerformDefaultAction() {
        showDialog();
        return true;
    }

    /** Shows the route chooser, or the disconnect prompt while a route other than the default is selected. */
    public AlertDialog showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        MediaRouter.RouteInfo selected = router.getSelectedRoute();
        if (!selected.isDefault()) {
            builder.setTitle(selected.getName())
                    .setPositiveButton("Disconnect", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            router.unselect(MediaRouter.UNSELECT_REASON_DISCONNECTED);
                        }
                    });
        } else {
            final ArrayList<MediaRouter.RouteInfo> routes = new ArrayList<>();
            for (MediaRouter.RouteInfo route : router.getRoutes()) {
                if (!route.isDefault() && route.isEnabled() && selector != null && route.matchesSelector(selector))
                    routes.add(route);
            }
            String[] names = new String[routes.size()];
            for (int i = 0; i < names.length; i++)
                names[i] = routes.get(i).getName();
            builder.setTitle(routes.isEmpty() ? "No devices found" : "Connect to device")
                    .setItems(names, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            router.selectRoute(routes.get(which));
                        }
                    });
        }
        AlertDialog dialog = builder.setNegativeButton("Cancel", null).create();
        dialog.show();
        return dialog;
    }
}

// Stand-in for mediarouter-v7's MediaRouter (served by no registry here): keeps the default route
// and the routes that added providers publish, selects one route at a time and reports route
// added, selected and unselected to the callbacks whose selector the route matches.
// Used on the main thread; callbacks are called at once.
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MediaRouter {
    public static final int UNSELECT_REASON_UNKNOWN = 0;
    public static final int UNSELECT_REASON_DISCONNECTED = 1;

    private static MediaRouter instance;
    private static Context instanceContext;

    private final ArrayList<RouteInfo> routes = new ArrayList<>();
    private final ArrayList<CallbackRecord> callbacks = new ArrayList<>();
    private final ArrayList<MediaRouteProvider> providers = new ArrayList<>();
    private final RouteInfo defaultRoute;
    private RouteInfo selectedRoute;

    private MediaRouter() {
        defaultRoute = new RouteInfo(null, new MediaRouteDescriptor.Builder("DEFAULT_ROUTE", "Phone").build());
        routes.add(defaultRoute);
        selectedRoute = defaultRoute;
    }

    /** One router per application. */
    public static synchronized MediaRouter getInstance(Context context) {
        Context app = context.getApplicationContext();
        // A different application context gives a fresh router here, dropping its providers,
        // callbacks and selection, while the library keeps one process-wide router state for every
        // context.
        if (instance == null || instanceContext != app) {
            instance = new MediaRouter();
            instanceContext = app;
        }
        return instance;
    }

    public void addProvider(MediaRouteProvider provider) {
        if (providers.contains(provider))
            return;
        providers.add(provider);
        provider.setCallback(new MediaRouteProvider.Callback() {
            @Override
            public void onDescriptorChanged(MediaRouteProvider p, MediaRouteProviderDescriptor descriptor) {
                updateProviderRoutes(p, descriptor);
            }
        });
        if (provider.getDescriptor() != null)
            updateProviderRoutes(provider, provider.getDescriptor());
    }

    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        for (CallbackRecord record : callbacks) {
            if (record.callback == callback) {
                // The new selector replaces the old one and the flags are ignored here, whereas
                // the library merges the two selectors and keeps the flags for scanning and event
                // filtering.
                record.selector = selector;
                return;
            }
        }
        callbacks.add(new CallbackRecord(selector, callback));
    }

    public void removeCallback(Callback callback) {
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            if (callbacks.get(i).callback == callback)
                callbacks.remove(i);
        }
    }

    public List<RouteInfo> getRoutes() {
        return Collections.unmodifiableList(new ArrayList<>(routes));
    }

    public RouteInfo getDefaultRoute() {
        return defaultRoute;
    }

    public RouteInfo getSelectedRoute() {
        return selectedRoute;
    }

    public void selectRoute(RouteInfo route) {
        if (route == selectedRoute || !routes.contains(route) || !route.isEnabled())
            return;
        RouteInfo old = selectedRoute;
        selectedRoute = route;
        for (CallbackRecord record : new ArrayList<>(callbacks)) {
            if (record.matches(old))
                record.callback.onRouteUnselected(this, old);
        }
        for (CallbackRecord record : new ArrayList<>(callbacks)) {
            if (record.matches(route))
                record.callback.onRouteSelected(this, route);
        }
    }

    /** Returns to the default route. */
    public void unselect(int reason) {
        // The reason is ignored here, while the library throws IllegalArgumentException for one
        // outside its UNSELECT_REASON constants and passes the reason on to the route change.
        selectRoute(defaultRoute);
    }

    private void updateProviderRoutes(MediaRouteProvider provider, MediaRouteProviderDescriptor descriptor) {
        ArrayList<RouteInfo> added = new ArrayList<>();
        ArrayList<String> ids = new ArrayList<>();
        for (MediaRouteDescriptor d : descriptor.getRoutes()) {
            if (ids.contains(d.getId()))
                continue;
            ids.add(d.getId());
            RouteInfo route = findRoute(provider, d.getId());
            if (route == null) {
                route = new RouteInfo(provider, d);
                routes.add(route);
                added.add(route);
            } else {
                // Changed and removed routes are reported to no callback here, whereas the
                // library's router sends onRouteChanged and onRouteRemoved for them.
                route.descriptor = d;
            }
        }
        for (int i = routes.size() - 1; i >= 0; i--) {
            RouteInfo route = routes.get(i);
            if (route.provider == provider && !ids.contains(route.getId())) {
                if (route == selectedRoute)
                    unselect(UNSELECT_REASON_UNKNOWN);
                routes.remove(i);
            }
        }
        for (RouteInfo route : added) {
            for (CallbackRecord record : new ArrayList<>(callbacks)) {
                if (record.matches(route))
                    record.callback.onRouteAdded(this, route);
            }
        }
    }

    private RouteInfo findRoute(MediaRouteProvider provider, String id) {
        for (RouteInfo route : routes) {
            if (route.provider == provider && route.getId().equals(id))
                return route;
        }
        return null;
    }

    private static final class CallbackRecord {
        MediaRouteSelector selector;
        final Callback callback;

        CallbackRecord(MediaRouteSelector selector, Callback callback) {
            this.selector = selector;
            this.callback = callback;
        }

        boolean matches(RouteInfo route) {
            return route.matchesSelector(selector);
        }
    }

    public static final class RouteInfo {
        final MediaRouteProvider provider;
        MediaRouteDescriptor descriptor;

        RouteInfo(MediaRouteProvider provider, MediaRouteDescriptor descriptor) {
            this.provider = provider;
            this.descriptor = descriptor;
        }

        public String getId() { return descriptor.getId(); }
        public String getName() { return descriptor.getName(); }
        public boolean isEnabled() { return descriptor.isEnabled(); }
        public Bundle getExtras() { return descriptor.getExtras(); }

        public boolean isDefault() {
            return provider == null;
        }

        public boolean matchesSelector(MediaRouteSelector selector) {
            return selector.matchesControlFilters(descriptor.getControlFilters());
        }
    }

    public static abstract class Callback {
        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }
    }
}

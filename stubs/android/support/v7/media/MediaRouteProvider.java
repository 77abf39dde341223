// Stand-in for mediarouter-v7's MediaRouteProvider (served by no registry here): publishes a
// descriptor of routes to the MediaRouter it was added to.
package android.support.v7.media;

import android.content.Context;

public abstract class MediaRouteProvider {
    private final Context context;
    private MediaRouteProviderDescriptor descriptor;
    private Callback callback;

    public MediaRouteProvider(Context context) {
        this.context = context;
    }

    public final Context getContext() {
        return context;
    }

    public final MediaRouteProviderDescriptor getDescriptor() {
        return descriptor;
    }

    /** Publishes the routes; the router this provider was added to takes them at once. */
    public final void setDescriptor(MediaRouteProviderDescriptor descriptor) {
        this.descriptor = descriptor;
        // The router's callback runs inside this call here, whereas the library's provider posts
        // the change to its handler and delivers it later on the main thread.
        if (callback != null)
            callback.onDescriptorChanged(this, descriptor);
    }

    public final void setCallback(Callback callback) {
        this.callback = callback;
    }

    public static abstract class Callback {
        public void onDescriptorChanged(MediaRouteProvider provider, MediaRouteProviderDescriptor descriptor) {
        }
    }
}

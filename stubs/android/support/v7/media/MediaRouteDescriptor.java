// Stand-in for mediarouter-v7's MediaRouteDescriptor (served by no registry here): one route that a
// provider publishes. Description, playback type and stream are accepted and not kept: nothing
// here shows or plays them.
package android.support.v7.media;

import android.content.IntentFilter;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class MediaRouteDescriptor {
    private final String id;
    private final String name;
    private final boolean enabled;
    private final Bundle extras;
    private final List<IntentFilter> controlFilters;

    private MediaRouteDescriptor(Builder b) {
        id = b.id;
        name = b.name;
        enabled = b.enabled;
        extras = b.extras;
        controlFilters = new ArrayList<>(b.controlFilters);
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public boolean isEnabled() { return enabled; }
    public Bundle getExtras() { return extras; }
    public List<IntentFilter> getControlFilters() { return controlFilters; }

    public static final class Builder {
        private final String id;
        private final String name;
        private boolean enabled = true;
        private Bundle extras;
        private final ArrayList<IntentFilter> controlFilters = new ArrayList<>();

        public Builder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public Builder setDescription(String description) { return this; }
        public Builder setEnabled(boolean enabled) { this.enabled = enabled; return this; }
        public Builder setExtras(Bundle extras) { this.extras = extras; return this; }
        public Builder setPlaybackType(int playbackType) { return this; }
        public Builder setPlaybackStream(int playbackStream) { return this; }

        /**
         * A null filter is accepted and stored here, while the support library's builder throws
         * IllegalArgumentException for it; equal filters are dropped, as in the library.
         */
        public Builder addControlFilter(IntentFilter filter) {
            if (!controlFilters.contains(filter))
                controlFilters.add(filter);
            return this;
        }

        public MediaRouteDescriptor build() {
            return new MediaRouteDescriptor(this);
        }
    }
}

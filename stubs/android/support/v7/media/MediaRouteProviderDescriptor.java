// Stand-in for mediarouter-v7's MediaRouteProviderDescriptor (served by no registry here): the
// routes a provider publishes at once.
package android.support.v7.media;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class MediaRouteProviderDescriptor {
    private final List<MediaRouteDescriptor> routes;

    private MediaRouteProviderDescriptor(List<MediaRouteDescriptor> routes) {
        this.routes = routes;
    }

    public List<MediaRouteDescriptor> getRoutes() {
        return routes;
    }

    public static final class Builder {
        private final ArrayList<MediaRouteDescriptor> routes = new ArrayList<>();

        public Builder addRoutes(Collection<MediaRouteDescriptor> routes) {
            // Null and repeated routes are added as they are here, while the library's builder
            // throws IllegalArgumentException for a null route or one already added.
            this.routes.addAll(routes);
            return this;
        }

        public MediaRouteProviderDescriptor build() {
            return new MediaRouteProviderDescriptor(new ArrayList<>(routes));
        }
    }
}

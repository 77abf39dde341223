// Stand-in for mediarouter-v7's MediaRouteSelector (served by no registry here): the control
// categories a route must offer to be shown and reported.
package android.support.v7.media;

import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

public final class MediaRouteSelector {
    private final List<String> controlCategories;

    private MediaRouteSelector(List<String> controlCategories) {
        this.controlCategories = controlCategories;
    }

    public List<String> getControlCategories() {
        return controlCategories;
    }

    /** True when one of the filters has one of this selector's categories. */
    public boolean matchesControlFilters(List<IntentFilter> filters) {
        if (filters != null) {
            for (IntentFilter filter : filters) {
                for (String category : controlCategories) {
                    // A null filter in the list throws NullPointerException here, whereas the
                    // library's selector skips null filters.
                    if (filter.hasCategory(category))
                        return true;
                }
            }
        }
        return false;
    }

    public static final class Builder {
        private final ArrayList<String> controlCategories = new ArrayList<>();

        public Builder addControlCategory(String category) {
            if (!controlCategories.contains(category))
                controlCategories.add(category);
            return this;
        }

        public MediaRouteSelector build() {
            return new MediaRouteSelector(new ArrayList<>(controlCategories));
        }
    }
}

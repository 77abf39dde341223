// Stand-in for Fabric (served by no registry here): with() starts nothing and records nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static Fabric singleton;

    private Fabric() {
    }

    /**
     * A null context is accepted here, while Fabric's own builder rejects it with an
     * IllegalArgumentException.
     */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null)
            singleton = new Fabric();
        return singleton;
    }
}

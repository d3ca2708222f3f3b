/* Stand-in for the Fabric SDK entry point (crash reporting service, not rebuilt here): accepts the kits and does nothing. */
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {

    private Fabric() {
    }

    /**
     * Does nothing with the kits and returns nothing, whereas the Fabric SDK starts each kit here
     * and returns its Fabric instance.
     */
    public static void with(Context context, Kit... kits) {
    }
}

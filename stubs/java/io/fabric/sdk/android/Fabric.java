// Stand-in for Fabric (io.fabric.sdk.android, crash-reporting service, not served here): only keeps the kits.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static Object[] kits;

    public static void with(Context context, Object... kits) {
        Fabric.kits = kits;
    }
}

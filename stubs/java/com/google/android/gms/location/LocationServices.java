// Stand-in for Google Play services' location API (play-services-location needs the Play services app, which this
// machine has not): the fused provider is answered from the system LocationManager.
package com.google.android.gms.location;

import android.app.Activity;

public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}

// Stand-in for Google Places' Place (play-services-places, not served here): only the position is read.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {
    LatLng getLatLng();
}

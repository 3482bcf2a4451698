// Stand-in for Google Play services' location LocationListener: hears each location update.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}

// Stand-in for Google Play services' fused location provider: passes on what Android's LocationManager reports.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * The last location is the newest that any enabled provider knows. Updates come from the enabled providers, GPS only
 * for PRIORITY_HIGH_ACCURACY, on the main thread. Every call needs a client connected with LocationServices.API.
 */
public class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> relays = new HashMap<LocationListener, android.location.LocationListener>();

    FusedLocationProviderApi() {
    }

    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = manager(client);
        Location last = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getTime() > last.getTime())) {
                last = location;
            }
        }
        return last;
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        removeLocationUpdates(client, listener);
        LocationManager manager = manager(client);
        android.location.LocationListener relay = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        relays.put(listener, relay);
        for (String provider : manager.getProviders(true)) {
            if (!provider.equals(LocationManager.PASSIVE_PROVIDER)
                    && (request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY || !provider.equals(LocationManager.GPS_PROVIDER))) {
                // Updates arrive on the main looper here, unlike Play services, whose listener
                // form delivers them on the looper of the thread that asked for them; this stub
                // also ignores the request's fastest interval.
                manager.requestLocationUpdates(provider, request.interval, 0, relay, Looper.getMainLooper());
            }
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener relay = relays.remove(listener);
        if (relay != null) {
            manager(client).removeUpdates(relay);
        }
    }

    private static LocationManager manager(GoogleApiClient client) {
        if (!client.hasConnectedApi(LocationServices.API)) {
            throw new IllegalStateException("the client is not connected with LocationServices.API");
        }
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}

// Stand-in for Google Play services' FusedLocationProviderClient: only what MainActivity calls.
// It hands on the fixes of Android's own LocationManager (GPS provider, at the request's interval).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.Collections;

public class FusedLocationProviderClient {

    private final LocationManager locationManager;
    private LocationListener listener;

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** A null looper means the calling thread's. Needs ACCESS_FINE_LOCATION. */
    public void requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
            }
        };
        // Play services fuses several sources and returns a Task; here only GPS fixes arrive, with
        // minimum distance 0, and nothing is returned.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0, listener,
                looper != null ? looper : Looper.myLooper());
    }

    /** MainActivity has one callback: this stops the last request's updates. */
    public void removeLocationUpdates(LocationCallback callback) {
        if (listener != null)
            locationManager.removeUpdates(listener);
    }
}

// Stand-in for Google Play services' LocationCallback: only what MainActivity overrides.
package com.google.android.gms.location;

/**
 * No onLocationAvailability here, unlike the real class.
 */
public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}

// Stands in for the fused location provider's LocationCallback (play-services-location is not on the
// class path): receives the fixes asked for with FusedLocationProviderClient.requestLocationUpdates.
package com.google.android.gms.location;

/**
 * Unlike the library's class, there is no onLocationAvailability.
 */
public class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}

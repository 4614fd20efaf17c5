// Stands in for the fused location provider's LocationSettingsResponse (play-services-location is
// not on the class path): the success answer of SettingsClient.checkLocationSettings.
package com.google.android.gms.location;

public final class LocationSettingsResponse {
    /**
     * Lacks the library's getLocationSettingsStates().
     */
    LocationSettingsResponse() {
    }
}

// Stands in for the fused location provider's SettingsClient (play-services-location is not on the
// class path). The check reads Android's LocationManager: it passes when location is on and a GPS or
// network provider is enabled (GPS for a high-accuracy request); otherwise it fails with
// RESOLUTION_REQUIRED and a resolution that opens the location settings.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SettingsClient {
    private final Context context;

    SettingsClient(Context context) {
        this.context = context;
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean satisfied = manager.isLocationEnabled()
                && (gps || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        for (LocationRequest each : request.getRequests()) {
            if (each.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY && !gps) satisfied = false;
        }
        if (satisfied) return Tasks.forResult(new LocationSettingsResponse());
        // The resolution opens the system location settings screen, whereas the library's
        // resolution shows Google Play services' own dialog for turning location on.
        PendingIntent resolution = PendingIntent.getActivity(context, 0,
                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
        return Tasks.forException(new ResolvableApiException(new Status(
                LocationSettingsStatusCodes.RESOLUTION_REQUIRED, "location settings are off", resolution)));
    }
}

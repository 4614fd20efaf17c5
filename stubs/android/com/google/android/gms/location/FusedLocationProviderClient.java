// Stands in for the fused location provider's client (play-services-location is not on the class
// path). It hands on to Android's LocationManager: the last location is the newest last known fix of
// the GPS and network providers; updates are theirs, delivered on the looper given, starting with
// that last known fix (as the fused provider hands on a recent cached fix), then every fix,
// unthrottled. Without a location permission the task fails with a SecurityException.
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    // Keyed by callback, as the real service is, so a callback can be removed through another client.
    private static final Map<LocationCallback, Delivery> DELIVERIES = new HashMap<>();

    private final Context context;
    private final LocationManager manager;

    FusedLocationProviderClient(Context context) {
        this.context = context;
        manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Location> getLastLocation() {
        try {
            return Tasks.forResult(newestFix());
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        Delivery delivery = new Delivery(callback);
        try {
            delivery.first = newestFix();
            for (String provider : PROVIDERS) {
                if (manager.getAllProviders().contains(provider)) {
                    // The request's interval, fastest interval and priority are not used: every
                    // fix of each provider reaches the callback with no minimum time or distance,
                    // unlike the library, which paces updates by the request.
                    manager.requestLocationUpdates(provider, 0L, 0f, delivery, looper);
                }
            }
        } catch (SecurityException e) {
            manager.removeUpdates(delivery);
            return Tasks.forException(e);
        }
        synchronized (DELIVERIES) {
            DELIVERIES.put(callback, delivery);
        }
        new Handler(looper).post(delivery);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        Delivery delivery;
        synchronized (DELIVERIES) {
            delivery = DELIVERIES.remove(callback);
        }
        if (delivery != null) {
            delivery.active = false;
            manager.removeUpdates(delivery);
        }
        return Tasks.forResult(null);
    }

    private Location newestFix() {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Client must have ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION permission");
        }
        Location newest = null;
        for (String provider : PROVIDERS) {
            if (!manager.getAllProviders().contains(provider)) continue;
            Location fix = manager.getLastKnownLocation(provider);
            if (fix != null && (newest == null || fix.getTime() > newest.getTime())) newest = fix;
        }
        return newest;
    }

    private static final class Delivery implements LocationListener, Runnable {
        private final LocationCallback callback;
        private Location first;
        private boolean active = true;
        private boolean delivered;

        Delivery(LocationCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            if (first != null && !delivered) onLocationChanged(first);
        }

        @Override
        public void onLocationChanged(Location location) {
            if (!active) return;
            delivered = true;
            callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
        }
    }
}

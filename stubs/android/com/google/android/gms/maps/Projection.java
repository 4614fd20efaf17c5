// Stands in for Google Maps' Projection (play-services-maps is not on the class path): maps a point
// to view pixels with the Web Mercator projection (256 dp world at zoom 0), the camera target at the
// centre of the map's padded area.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final double scale;
    private final double originX;
    private final double originY;

    Projection(LatLng target, float zoom, int width, int height, int[] padding, float density) {
        scale = 256.0 * density * Math.pow(2.0, zoom);
        originX = padding[0] + (width - padding[0] - padding[2]) / 2.0 - x(target.longitude) * scale;
        originY = padding[1] + (height - padding[1] - padding[3]) / 2.0 - y(target.latitude) * scale;
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(originX + x(location.longitude) * scale),
                (int) Math.round(originY + y(location.latitude) * scale));
    }

    /** Mercator x of a longitude, 0..1 across the world. */
    static double x(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Mercator y of a latitude, 0 at the top (about 85 N) to 1 at the bottom. */
    static double y(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double latitude(double y) {
        return Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y) * 2 * Math.PI)) - Math.PI / 2);
    }
}

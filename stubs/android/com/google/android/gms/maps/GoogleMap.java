// Stands in for Google Maps' GoogleMap (play-services-maps is not on the class path). It keeps the
// camera, markers, polylines, padding and settings in memory and draws the polylines and markers
// (no map tiles) into the fragment's view. Camera moves take effect at once; the camera-idle
// listener then runs from the main looper, as after the real map's move. getMarkers, getPolylines,
// clickMarker and clickInfoWindow are for tests.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class GoogleMap {
    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Surface view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final int[] padding = new int[4];
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private boolean myLocationEnabled;
    private OnCameraIdleListener onCameraIdleListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private final Runnable cameraIdle = new Runnable() {
        @Override
        public void run() {
            if (onCameraIdleListener != null) onCameraIdleListener.onCameraIdle();
        }
    };

    GoogleMap(Context context) {
        view = new Surface(context);
    }

    View getView() {
        return view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public Projection getProjection() {
        return new Projection(cameraPosition.target, cameraPosition.zoom, width(), height(), padding,
                density());
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = apply(update);
        view.invalidate();
        // Several quick moves end in one idle, as an interrupted animation does.
        handler.removeCallbacks(cameraIdle);
        handler.post(cameraIdle);
    }

    public void animateCamera(CameraUpdate update) {
        // The camera jumps straight to the new position with no animation, unlike the library; the
        // idle listener still runs afterwards from the main looper.
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        view.invalidate();
        return polyline;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
        view.invalidate();
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        Context context = view.getContext();
        if (enabled && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location needs ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        // Only the flag is kept: no my-location dot or button is drawn and no location is read,
        // unlike the library's map.
        myLocationEnabled = enabled;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    /** Draws the map view (its own size, or the screen's before layout) and hands the bitmap on. */
    public void snapshot(final SnapshotReadyCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = Bitmap.createBitmap(width(), height(), Bitmap.Config.ARGB_8888);
                view.draw(new Canvas(bitmap));
                callback.onSnapshotReady(bitmap);
            }
        });
    }

    /** For tests: the markers added, oldest first. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    /** For tests: the polylines added, oldest first. */
    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(polylines);
    }

    /** For tests: a tap on a marker; unless the listener consumes it, the camera centres on it. */
    public void clickMarker(Marker marker) {
        if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker)) {
            // Only the camera moves; the library's default handling also opens the marker's info
            // window.
            animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), cameraPosition.zoom));
        }
    }

    /** For tests: a tap on a marker's info window. */
    public void clickInfoWindow(Marker marker) {
        if (onInfoWindowClickListener != null) onInfoWindowClickListener.onInfoWindowClick(marker);
    }

    private CameraPosition apply(CameraUpdate update) {
        if (update.bounds == null) return new CameraPosition(update.target, clamp(update.zoom));
        LatLngBounds bounds = update.bounds;
        double west = Projection.x(bounds.southwest.longitude);
        double east = Projection.x(bounds.northeast.longitude);
        double north = Projection.y(bounds.northeast.latitude);
        double south = Projection.y(bounds.southwest.latitude);
        double world = 256.0 * density();
        // Before layout, width() and height() fall back to the screen's size, whereas the library
        // throws IllegalStateException for a newLatLngBounds update on a map that has not been
        // laid out.
        double w = Math.max(1, width() - padding[0] - padding[2] - 2 * update.padding);
        double h = Math.max(1, height() - padding[1] - padding[3] - 2 * update.padding);
        double zoom = Math.min(log2(w / (world * Math.max(east - west, 1e-12))),
                log2(h / (world * Math.max(south - north, 1e-12))));
        LatLng target = new LatLng(Projection.latitude((north + south) / 2),
                (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
        return new CameraPosition(target, clamp((float) zoom));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    private static float clamp(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    private float density() {
        return view.getResources().getDisplayMetrics().density;
    }

    private int width() {
        return view.getWidth() > 0 ? view.getWidth() : view.getResources().getDisplayMetrics().widthPixels;
    }

    private int height() {
        return view.getHeight() > 0 ? view.getHeight() : view.getResources().getDisplayMetrics().heightPixels;
    }

    /** The map's view: a plain background, the polylines, then the marker icons at their anchors. */
    private final class Surface extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Map<Integer, Bitmap> icons = new HashMap<>();

        Surface(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // A plain fill takes the place of the map; no tiles, roads or labels are drawn, unlike
            // the library.
            canvas.drawColor(0xffebe8e1);
            Projection projection = getProjection();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            for (Polyline line : polylines) {
                Path path = new Path();
                List<LatLng> points = line.getPoints();
                for (int i = 0; i < points.size(); i++) {
                    Point p = projection.toScreenLocation(points.get(i));
                    if (i == 0) path.moveTo(p.x, p.y);
                    else path.lineTo(p.x, p.y);
                }
                paint.setColor(line.getColor());
                paint.setStrokeWidth(line.getWidth());
                canvas.drawPath(path, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.RED);
            for (Marker marker : markers) {
                Point p = projection.toScreenLocation(marker.getPosition());
                Bitmap icon = icon(marker.getIcon());
                if (icon == null) {
                    // A marker with no icon is drawn as a red dot of 8 dp radius rather than the
                    // library's default pin.
                    canvas.drawCircle(p.x, p.y, 8 * density(), paint);
                } else {
                    canvas.drawBitmap(icon, p.x - marker.getAnchorU() * icon.getWidth(),
                            p.y - marker.getAnchorV() * icon.getHeight(), null);
                }
            }
        }

        private Bitmap icon(BitmapDescriptor descriptor) {
            if (descriptor == null) return null;
            if (descriptor.getBitmap() != null) return descriptor.getBitmap();
            int id = descriptor.getResourceId();
            if (!icons.containsKey(id)) icons.put(id, BitmapFactory.decodeResource(getResources(), id));
            return icons.get(id);
        }
    }
}

// Stand-in for Google Play services Maps' GoogleMap: keeps the markers, polylines, camera position, settings and
// listeners it is given; nothing is drawn. A camera move reports camera idle on the main looper.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {

    private final float density;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private CameraPosition cameraPosition = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2);
    /**
     * This stub only stores the click, long-click and marker-click listeners and never calls them,
     * while a real map calls them when the user taps.
     */
    private OnMapClickListener mapClickListener;
    private OnMapLongClickListener mapLongClickListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnMarkerClickListener markerClickListener;

    GoogleMap(float density) {
        this.density = density;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(polylines, options);
        polylines.add(polyline);
        return polyline;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
    }

    /** Stand-in only, for tests: the markers on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.apply(density);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (cameraIdleListener != null) {
                cameraIdleListener.onCameraIdle();
            }
        });
    }

    /** No animation: the camera gets there at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }
}

// Stand-in for Google Play services Maps: where a camera move goes, either a point and zoom or bounds to fit
// in a width x height pixel area (Web Mercator, 256 dp tiles).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    /**
     * This is a fixed cap; on a real map the maximum zoom depends on the map type and the
     * location.
     */
    private static final float MAX_ZOOM = 21;

    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int width;
    private final int height;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int width, int height, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }

    CameraPosition apply(float density) {
        if (bounds == null) {
            return CameraPosition.fromLatLngZoom(target, zoom);
        }
        double south = mercatorY(bounds.southwest.latitude);
        double north = mercatorY(bounds.northeast.latitude);
        double tile = 256 * density;
        double zoomX = Math.log((width - 2 * padding) / tile / ((bounds.northeast.longitude - bounds.southwest.longitude) / 360));
        double zoomY = Math.log((height - 2 * padding) / tile / ((north - south) / (2 * Math.PI)));
        LatLng center = new LatLng(Math.toDegrees(2 * Math.atan(Math.exp((south + north) / 2)) - Math.PI / 2),
                (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
        return CameraPosition.fromLatLngZoom(center, (float) Math.min(MAX_ZOOM, Math.min(zoomX, zoomY) / Math.log(2)));
    }

    private static double mercatorY(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }
}

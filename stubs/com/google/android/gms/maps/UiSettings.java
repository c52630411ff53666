// Stand-in for Google Play services Maps: the map's controls and gestures settings.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean compassEnabled = true;
    private boolean mapToolbarEnabled = true;
    private boolean zoomControlsEnabled;
    private boolean zoomGesturesEnabled = true;
    private boolean scrollGesturesEnabled = true;

    UiSettings() {
    }

    /**
     * Play services also switches tilt and rotate gestures here; this stub keeps only zoom and
     * scroll.
     */
    public void setAllGesturesEnabled(boolean enabled) {
        zoomGesturesEnabled = enabled;
        scrollGesturesEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGesturesEnabled = enabled;
    }

    public boolean isCompassEnabled() {
        return compassEnabled;
    }

    public boolean isMapToolbarEnabled() {
        return mapToolbarEnabled;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControlsEnabled;
    }

    public boolean isZoomGesturesEnabled() {
        return zoomGesturesEnabled;
    }

    public boolean isScrollGesturesEnabled() {
        return scrollGesturesEnabled;
    }
}

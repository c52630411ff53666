// Stand-in for Google Play services Maps: a marker on a GoogleMap stand-in; at most one of a map's markers
// shows its info window.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> map;
    private LatLng position;
    private String title;
    private final String snippet;
    private final BitmapDescriptor icon;
    private boolean visible = true;
    private boolean flat;
    private boolean infoWindowShown;

    /** Made by GoogleMap.addMarker; map is the map's list of markers. */
    public Marker(List<Marker> map, MarkerOptions options) {
        this.map = map;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
    }

    public void remove() {
        map.remove(this);
        infoWindowShown = false;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setFlat(boolean flat) {
        this.flat = flat;
    }

    public void showInfoWindow() {
        for (Marker marker : map) {
            marker.infoWindowShown = false;
        }
        infoWindowShown = true;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}

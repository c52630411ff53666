// Stand-in for Google Play services Maps: a line on a GoogleMap stand-in.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final List<Polyline> map;
    private final List<LatLng> points;
    private final int color;
    private final float width;
    private boolean visible = true;

    /** Made by GoogleMap.addPolyline; map is the map's list of polylines. */
    public Polyline(List<Polyline> map, PolylineOptions options) {
        this.map = map;
        points = new ArrayList<>(options.points);
        color = options.color;
        width = options.width;
    }

    public void remove() {
        map.remove(this);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}

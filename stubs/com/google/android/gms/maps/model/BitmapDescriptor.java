// Stand-in for Google Play services Maps: a marker icon, here the default marker in a hue.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}

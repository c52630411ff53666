// Stand-in for Google Play services Maps: makes marker icons.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    public static final float HUE_GREEN = 120.0f;
    public static final float HUE_AZURE = 210.0f;

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue);
    }
}

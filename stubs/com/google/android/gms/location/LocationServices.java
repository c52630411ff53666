// Stand-in for Google Play services Location: entry point to the clients below, which work on android.location.LocationManager.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static GeofencingClient getGeofencingClient(Context context) {
        return new GeofencingClient();
    }

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient(context);
    }
}

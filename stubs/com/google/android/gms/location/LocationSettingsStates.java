// Stand-in for Google Play services location settings: which location sources are usable.
package com.google.android.gms.location;

public final class LocationSettingsStates {

    private final boolean gpsUsable;
    private final boolean networkLocationUsable;
    private final boolean bleUsable;

    LocationSettingsStates(boolean gpsUsable, boolean networkLocationUsable, boolean bleUsable) {
        this.gpsUsable = gpsUsable;
        this.networkLocationUsable = networkLocationUsable;
        this.bleUsable = bleUsable;
    }

    public boolean isLocationUsable() {
        return gpsUsable || networkLocationUsable;
    }

    public boolean isGpsUsable() {
        return gpsUsable;
    }

    public boolean isNetworkLocationUsable() {
        return networkLocationUsable;
    }

    public boolean isBleUsable() {
        return bleUsable;
    }
}

// Stand-in for Google Play services Location: what a fused location request asks for.
package com.google.android.gms.location;

import android.location.LocationManager;

public final class LocationRequest {

    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    long interval = 3600000L;
    long fastestInterval;
    long maxWaitTime;
    float smallestDisplacement;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setMaxWaitTime(long millis) {
        maxWaitTime = millis;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        smallestDisplacement = meters;
        return this;
    }

    /** Balanced power is served by the network provider, anything else by GPS. */
    String provider() {
        return priority == PRIORITY_BALANCED_POWER_ACCURACY ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
    }
}

package com.zenvebex.proximity.model.proximity;

/**
 * A Wi-Fi network of a place.
 */
public class Wifinetwork {

    private final String place;

    public Wifinetwork(String place) {
        this.place = place;
    }

    /**
     * Id of the place.
     */
    public String getPlace() {
        return place;
    }
}

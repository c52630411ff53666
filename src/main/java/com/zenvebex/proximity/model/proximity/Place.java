package com.zenvebex.proximity.model.proximity;

import java.util.List;

/**
 * A place of the places API, with the ids of its beacons.
 */
public class Place {

    private final List<String> beacons;

    public Place(List<String> beacons) {
        this.beacons = beacons;
    }

    public List<String> getBeacons() {
        return beacons;
    }
}

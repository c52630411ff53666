package com.zenvebex.proximity.manager;

/**
 * Tracks which places the device is inside.
 */
public interface PlacesManager {

    /**
     * Checks if the manager has been started.
     *
     * @return true if started
     */
    boolean isStarted();

    /**
     * Starts or stops the periodic place checks according to configuration and permissions.
     */
    void refresh();

    /**
     * Tells the manager the device has been detected inside a place.
     *
     * @param placeId
     *            identifier of the place
     * @param source
     *            what detected it: "geofence", "beacon" or "wifinetwork"
     * @param subsource
     *            identifier of the geofence, beacon or Wi-Fi network
     */
    void didEnterPlace(String placeId, String source, String subsource);

    /**
     * Marks as exited the places not detected recently.
     */
    void refreshPlacesStatus();
}

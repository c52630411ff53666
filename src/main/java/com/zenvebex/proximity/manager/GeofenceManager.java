package com.zenvebex.proximity.manager;

import android.location.Location;

/**
 * Scheduler for geofence-based features (Nearby Places).
 */
public interface GeofenceManager {

    /**
     * Keep this value unchanged, because anything matching on it compares the exact string.
     */
    String LOCATION_UPDATED = "com.zenvebex.proximity.manager.GeofenceManager.LOCATION_UPDATED";

    /**
     * Checks if the manager has been started.
     * 
     * @return true if started
     */
    boolean isStarted();

    /**
     * Starts the location service and geofence events listener.
     */
    void refresh();

    /**
     * Refreshes the monitored geofences.
     */
    void refreshGeofences();

    /**
     * Refreshes the location service settings after Advanced Settings updates.
     */
    void refreshGeofencesStatus();

    /**
     * Gets the last known location saved by the manager.
     * 
     * @return last known location
     */
    Location getLastKnownLocation();

    /**
     * Parse a location update. This is public because it's called from the
     * update service.
     * 
     * @param location
     *            location update
     */
    void onLocationChanged(Location location);
}

package com.zenvebex.proximity.manager;

import java.util.List;

/**
 * Scheduler for the Beacon Scanner. It has the same start and cleanup contract as
 * BeaconareaManager, and its scan intervals have the same values in milliseconds: 6000 for
 * foreground and 310000 for background. It also exposes the currently ranged beacon keys and a
 * distance lookup by key.
 */
public interface BeaconsManager {

    /**
     * Checks if the manager has been started.
     * 
     * @return true if started
     */
    boolean isStarted();

    /**
     * Starts the Beacon Scanner.
     */
    void refresh();

    /**
     * Stops the Beacon Scanner and removes its cache records,
     */
    void cleanup();
    
    /**
     * Sets up the Beacon Scanner repetition for range updates.
     */
    void refreshRanging();
    /**
     * Enforces {@link #refresh() refresh} after Advanced Settings updates.
     * Applies for Around feature.
     */
    void updateBackgroundMode();

    /**
     * Toggles the enforcement of the given value of foreground mode. This value
     * will override the one coming from preferences when set. Applies for
     * Around feature.
     * 
     * @param value
     *            true to enforce foreground mode, false for background mode
     */
    void forceForeground(boolean value);

    /**
     * Max duration of foreground scans. After this interval, the ranging will
     * be set to background mode for a brief period of inactivity to save
     * battery.
     */
    int FOREGROUND_SCAN_INTERVAL = 6 * 1000; // 6 seconds

    /**
     * Max duration of background scans. After this interval, the ranging will
     * be set to backgorund mode for a brief period to catch updates.
     */
    int BACKGROUND_SCAN_INTERVAL = 310 * 1000; // 5 minutes + 10 seconds

    /**
     * Search beacon in list.
     * 
     * @param key
     *            beacon key
     * @return distance value
     */
    double getDistance(String key);

    /**
     * Get all beacons in ranging.
     * 
     * @return list of Beacon key
     */
    List<String> getRangedBeacons();
}

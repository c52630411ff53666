package com.zenvebex.proximity.manager;

/**
 * Detects places through the Wi-Fi networks in range.
 */
public interface WifinetworkManager {

    /**
     * Checks if the manager has been started.
     *
     * @return true if started
     */
    boolean isStarted();

    /**
     * Starts or stops the periodic scans according to configuration and permissions.
     */
    void refresh();

    /**
     * Requests a Wi-Fi scan; results arrive asynchronously.
     */
    void startScan();
}

/*
 * Reads the configuration API's settings once, in the constructor, into final fields, so an
 * instance never changes and new settings mean a new object. Each value falls back to its default
 * when its key is missing or cannot be read as the expected type.
 */
package com.zenvebex.proximity.model.appmanager;

import com.zenvebex.proximity.manager.BeaconareaManager;

import org.json.JSONObject;

/**
 * SDK settings from the configuration API ("configurations" object). A missing key takes the
 * default below, so an empty object means a disabled SDK. Times are in seconds, distances in
 * meters.
 */
public class Configurations {

    private final boolean enabled;
    private final boolean bluetoothEnabled;
    private final boolean advertisingEnabled;
    private final boolean beaconareasEnabled;
    private final boolean beaconareasPositionEnabled;
    private final BeaconareaManager.Mode beaconareasMode;
    private final int beaconareasTimeout;
    private final float minimumLocationUpdateDistance;
    private final int minimumLocationUpdateInterval;
    private final float minimumPlacesUpdateDistance;
    private final int placesUpdateRadius;
    private final int tracesSendInterval;
    private final boolean foregroundService;

    public Configurations(JSONObject json) {
        // The master switch defaults to false, which is why an empty object gives a disabled SDK.
        enabled = json.optBoolean("enabled", false);
        bluetoothEnabled = json.optBoolean("bluetoothEnabled", false);
        advertisingEnabled = json.optBoolean("advertisingEnabled", false);
        beaconareasEnabled = json.optBoolean("beaconareasEnabled", false);
        beaconareasPositionEnabled = json.optBoolean("beaconareasPositionEnabled", false);
        // A missing key hands null to BeaconareaManager.Mode.fromString, which decides the mode in
        // that case.
        beaconareasMode = BeaconareaManager.Mode.fromString(json.optString("beaconareasMode", null));
        // Defaults to 30 seconds.
        beaconareasTimeout = json.optInt("beaconareasTimeout", 30);
        // Read as a double and narrowed to float; defaults to 50 meters.
        minimumLocationUpdateDistance = (float) json.optDouble("minimumLocationUpdateDistance", 50);
        // Defaults to 60 seconds between location updates.
        minimumLocationUpdateInterval = json.optInt("minimumLocationUpdateInterval", 60);
        // Defaults to 500 meters, also narrowed from double to float.
        minimumPlacesUpdateDistance = (float) json.optDouble("minimumPlacesUpdateDistance", 500);
        // Defaults to a 5000-meter radius.
        placesUpdateRadius = json.optInt("placesUpdateRadius", 5000);
        // Defaults to 900 seconds, that is 15 minutes.
        tracesSendInterval = json.optInt("tracesSendInterval", 900);
        // Defaults to false.
        foregroundService = json.optBoolean("foregroundService", false);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isBluetoothEnabled() {
        return bluetoothEnabled;
    }

    public boolean isAdvertisingEnabled() {
        return advertisingEnabled;
    }

    public boolean isBeaconareasEnabled() {
        return beaconareasEnabled;
    }

    public boolean isBeaconareasPositionEnabled() {
        return beaconareasPositionEnabled;
    }

    public BeaconareaManager.Mode getBeaconareasMode() {
        return beaconareasMode;
    }

    public int getBeaconareasTimeout() {
        return beaconareasTimeout;
    }

    public float getMinimumLocationUpdateDistance() {
        return minimumLocationUpdateDistance;
    }

    public int getMinimumLocationUpdateInterval() {
        return minimumLocationUpdateInterval;
    }

    public float getMinimumPlacesUpdateDistance() {
        return minimumPlacesUpdateDistance;
    }

    public int getPlacesUpdateRadius() {
        return placesUpdateRadius;
    }

    public int getTracesSendInterval() {
        return tracesSendInterval;
    }

    public boolean hasForegroundService() {
        return foregroundService;
    }
}

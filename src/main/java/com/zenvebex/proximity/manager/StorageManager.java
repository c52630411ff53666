package com.zenvebex.proximity.manager;

import com.zenvebex.proximity.model.RemoteObject;
import com.zenvebex.proximity.model.appmanager.Configurations;
import com.zenvebex.proximity.model.appmanager.Endpoints;
import com.zenvebex.proximity.model.proximity.Beacon;
import com.zenvebex.proximity.model.proximity.Geofence;
import com.zenvebex.proximity.model.proximity.Place;
import com.zenvebex.proximity.model.proximity.Wifinetwork;

import java.util.HashMap;
import java.util.List;

/**
 * Keeps the data received from the servers and serves it to the managers.
 */
public interface StorageManager {

    /**
     * Restores the data saved by the last parse calls.
     */
    void load();

    /**
     * Stores the "data" object of the configuration API.
     */
    void parseAppManagerData(RemoteObject data);

    /**
     * Stores the "data" object of the places API, replacing the previous places.
     */
    void parseProximityData(RemoteObject data);

    /**
     * Never null: defaults (SDK disabled) until a configuration is stored.
     */
    Configurations getConfigurations();

    /**
     * Never null: empty addresses until a configuration is stored.
     */
    Endpoints getEndpoints();

    /**
     * Places by id.
     */
    HashMap<String, Place> getPlaces();

    Place getPlace(String placeId);

    /**
     * Geofences of all places by id.
     */
    HashMap<String, Geofence> getGeofences();

    /**
     * Beacons of all places by id.
     */
    HashMap<String, Beacon> getBeacons();

    Beacon getBeacon(String beaconId);

    /**
     * Beacon id by key "uuid_major_minor" (lower-case uuid, decimal major and minor), or null.
     */
    String getBeaconId(String key);

    /**
     * Distinct proximity UUIDs of all beacons, to monitor as regions.
     */
    List<String> getRegions();

    /**
     * Id of the place of a beacon area, or null.
     */
    String getBeaconareaPlace(String beaconareaId);

    /**
     * Wi-Fi network id by BSSID (lower case), or null.
     */
    String getWifinetworkId(String bssid);

    Wifinetwork getWifinetwork(String wifinetworkId);
}

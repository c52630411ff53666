/*
 * Persists and serves the server data for the other managers. load() rebuilds memory from the
 * saved text, and each parse method first reads a fresh server object and saves its text only
 * after the read succeeds. Reading places builds every lookup table into local maps and swaps them
 * in only at the end, so a malformed entry leaves the previous tables in place. Getters hand out
 * the current map references, and a later parse replaces those references rather than editing the
 * maps.
 */
package com.zenvebex.proximity.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvebex.proximity.ProximitySDK;
import com.zenvebex.proximity.model.RemoteObject;
import com.zenvebex.proximity.model.appmanager.Configurations;
import com.zenvebex.proximity.model.appmanager.Endpoints;
import com.zenvebex.proximity.model.proximity.Beacon;
import com.zenvebex.proximity.model.proximity.Geofence;
import com.zenvebex.proximity.model.proximity.Place;
import com.zenvebex.proximity.model.proximity.Wifinetwork;
import com.zenvebex.proximity.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Keeps the two "data" objects as JSON text in the SDK's shared preferences and holds them parsed
 * in memory. A parse replaces the whole set it covers; one that fails changes nothing.
 */
final class StorageManagerImpl implements StorageManager {

    /**
     * Key of the configuration text written by parseAppManagerData and read back by load.
     */
    private static final String APPMANAGER_DATA = ProximitySDK.VERSIONED_PREFIX + ".storage.appmanager";
    private static final String PROXIMITY_DATA = ProximitySDK.VERSIONED_PREFIX + ".storage.proximity";

    private final Context context;

    /**
     * Built from empty objects, so before any configuration is stored the SDK reads as disabled
     * and every address as "".
     */
    private Configurations configurations = new Configurations(new JSONObject());
    private Endpoints endpoints = new Endpoints(new JSONObject());

    /**
     * All of these tables come from one places object and are replaced together in
     * readProximityData.
     */
    private HashMap<String, Place> places = new HashMap<>();
    private HashMap<String, Geofence> geofences = new HashMap<>();
    private HashMap<String, Beacon> beacons = new HashMap<>();
    private HashMap<String, String> beaconIds = new HashMap<>();
    private HashMap<String, String> beaconareaPlaces = new HashMap<>();
    private HashMap<String, Wifinetwork> wifinetworks = new HashMap<>();
    private HashMap<String, String> wifinetworkIds = new HashMap<>();
    private List<String> regions = new ArrayList<>();

    StorageManagerImpl(Context context) {
        // The application context lives as long as the app, unlike an activity the caller may have
        // passed.
        this.context = context.getApplicationContext();
    }

    @Override
    public void load() {
        SharedPreferences preferences = Factory.getSharedPreferences(context);
        // Both reads share one try, so unreadable configuration text also skips restoring the
        // places.
        try {
            String appManagerData = preferences.getString(APPMANAGER_DATA, null);
            if (appManagerData != null) {
                readAppManagerData(new RemoteObject(new JSONObject(appManagerData)));
            }
            String proximityData = preferences.getString(PROXIMITY_DATA, null);
            if (proximityData != null) {
                readProximityData(new RemoteObject(new JSONObject(proximityData)));
            }
        } catch (Throwable t) {
            // Stored text that fails to read stays in preferences, and the in-memory defaults
            // remain.
            Logger.e("Cannot load stored data", t);
        }
    }

    @Override
    public void parseAppManagerData(RemoteObject data) {
        try {
            // Reading comes before saving, so the saved text has always been read successfully at
            // least once.
            readAppManagerData(data);
            // apply() writes in the background; memory is already updated by the line above.
            Factory.getSharedPreferences(context).edit().putString(APPMANAGER_DATA, data.toString()).apply();
        } catch (Throwable t) {
            Logger.e("Cannot parse configuration data", t);
        }
    }

    @Override
    public void parseProximityData(RemoteObject data) {
        try {
            readProximityData(data);
            Factory.getSharedPreferences(context).edit().putString(PROXIMITY_DATA, data.toString()).apply();
        } catch (Throwable t) {
            Logger.e("Cannot parse places data", t);
        }
    }

    /**
     * {"configurations": {...}, "endpoints": {...}}
     */
    private void readAppManagerData(RemoteObject data) {
        // The configuration is built into a local first. A missing "configurations" object
        // therefore fails before endpoints changes, and a missing "endpoints" object fails before
        // configurations changes.
        Configurations newConfigurations = new Configurations(data.getJSONObject("configurations"));
        endpoints = new Endpoints(data.getJSONObject("endpoints"));
        configurations = newConfigurations;
    }

    /**
     * {"places": [{"id", "geofences": [...], "beacons": [...], "wifinetworks": [...]}]}. A beacon
     * area belongs to the place of its beacons.
     */
    private void readProximityData(RemoteObject data) throws JSONException {
        // Everything is built into locals so that any exception below leaves the live tables
        // untouched.
        HashMap<String, Place> newPlaces = new HashMap<>();
        HashMap<String, Geofence> newGeofences = new HashMap<>();
        HashMap<String, Beacon> newBeacons = new HashMap<>();
        HashMap<String, String> newBeaconIds = new HashMap<>();
        HashMap<String, String> newBeaconareaPlaces = new HashMap<>();
        HashMap<String, Wifinetwork> newWifinetworks = new HashMap<>();
        HashMap<String, String> newWifinetworkIds = new HashMap<>();
        // A set drops repeated UUIDs and keeps first-seen order: two beacons sharing a uuid but
        // with different major values yield one region.
        Set<String> newRegions = new LinkedHashSet<>();

        // A missing "places" array comes back null and fails the whole read at length().
        JSONArray placesArray = data.getJSONArray("places");
        for (int i = 0; i < placesArray.length(); i++) {
            JSONObject placeJson = placesArray.getJSONObject(i);
            // getString throws for a place without an id, which aborts the read.
            String placeId = placeJson.getString("id");
            List<String> placeBeacons = new ArrayList<>();

            JSONArray array = placeJson.optJSONArray("geofences");
            // A missing array just adds nothing for this place.
            for (int j = 0; array != null && j < array.length(); j++) {
                Geofence geofence = new Geofence(array.getJSONObject(j), placeId);
                newGeofences.put(geofence.getId(), geofence);
            }

            array = placeJson.optJSONArray("beacons");
            for (int j = 0; array != null && j < array.length(); j++) {
                JSONObject beaconJson = array.getJSONObject(j);
                Beacon beacon = new Beacon(beaconJson, placeId);
                // The uuid is lowercased so that lookup keys do not depend on the server's letter
                // case.
                String uuid = beaconJson.getString("uuid").toLowerCase(Locale.US);
                newBeacons.put(beacon.getId(), beacon);
                // A beacon with uuid "AB-CD", major 1 and minor 20 gets the key "ab-cd_1_20". A
                // later beacon with the same key replaces the earlier one.
                newBeaconIds.put(String.format(Locale.US, "%s_%d_%d", uuid, beaconJson.getInt("major"), beaconJson.getInt("minor")), beacon.getId());
                newRegions.add(uuid);
                placeBeacons.add(beacon.getId());
                // An area listed by beacons of two places maps to the place read last.
                for (String beaconarea : beacon.getBeaconareas()) {
                    newBeaconareaPlaces.put(beaconarea, placeId);
                }
            }

            array = placeJson.optJSONArray("wifinetworks");
            for (int j = 0; array != null && j < array.length(); j++) {
                JSONObject wifinetworkJson = array.getJSONObject(j);
                String wifinetworkId = wifinetworkJson.getString("id");
                newWifinetworks.put(wifinetworkId, new Wifinetwork(placeId));
                // The BSSID is stored lower-case, and getWifinetworkId does not convert its
                // argument.
                newWifinetworkIds.put(wifinetworkJson.getString("bssid").toLowerCase(Locale.US), wifinetworkId);
            }

            // If two entries share a place id, the later Place replaces the earlier one, but the
            // geofences, beacons and networks of both stay in the tables.
            newPlaces.put(placeId, new Place(placeBeacons));
        }

        // The swap happens only after every entry has been read.
        places = newPlaces;
        geofences = newGeofences;
        beacons = newBeacons;
        beaconIds = newBeaconIds;
        beaconareaPlaces = newBeaconareaPlaces;
        wifinetworks = newWifinetworks;
        wifinetworkIds = newWifinetworkIds;
        // The set becomes a list in first-seen order.
        regions = new ArrayList<>(newRegions);
    }

    @Override
    public Configurations getConfigurations() {
        return configurations;
    }

    @Override
    public Endpoints getEndpoints() {
        return endpoints;
    }

    @Override
    public HashMap<String, Place> getPlaces() {
        // A caller holding this map keeps the old places after a later parse, since the parse
        // swaps in a new map.
        return places;
    }

    @Override
    public Place getPlace(String placeId) {
        return places.get(placeId);
    }

    @Override
    public HashMap<String, Geofence> getGeofences() {
        return geofences;
    }

    @Override
    public HashMap<String, Beacon> getBeacons() {
        return beacons;
    }

    @Override
    public Beacon getBeacon(String beaconId) {
        return beacons.get(beaconId);
    }

    @Override
    public String getBeaconId(String key) {
        // The key must be built exactly as in readProximityData, with a lower-case uuid and
        // decimal major and minor.
        return beaconIds.get(key);
    }

    @Override
    public List<String> getRegions() {
        return regions;
    }

    @Override
    public String getBeaconareaPlace(String beaconareaId) {
        return beaconareaPlaces.get(beaconareaId);
    }

    @Override
    public String getWifinetworkId(String bssid) {
        return wifinetworkIds.get(bssid);
    }

    @Override
    public Wifinetwork getWifinetwork(String wifinetworkId) {
        // Returns null for an id that the last parse did not contain.
        return wifinetworks.get(wifinetworkId);
    }
}

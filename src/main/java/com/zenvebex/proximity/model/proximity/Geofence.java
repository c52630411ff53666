package com.zenvebex.proximity.model.proximity;

import android.location.Location;

import org.json.JSONObject;

/**
 * A circle around a place: id, latitude, longitude and radius in meters.
 */
public class Geofence {

    private final String id;
    private final String place;
    private final double latitude;
    private final double longitude;
    private final float radius;

    public Geofence(JSONObject json, String place) {
        this.id = json.optString("id");
        this.place = place;
        this.latitude = json.optDouble("latitude");
        this.longitude = json.optDouble("longitude");
        this.radius = (float) json.optDouble("radius");
    }

    public String getId() {
        return id;
    }

    /**
     * Id of the place.
     */
    public String getPlace() {
        return place;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }

    /**
     * The centre as a Location, for distance measures.
     */
    public Location getLocation() {
        Location location = new Location("zenvebex");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }
}

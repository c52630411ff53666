package com.zenvebex.proximity.model.proximity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * A beacon of a place: id, position [x, y] in its areas (empty if none) and the ids of the areas it
 * belongs to.
 */
public class Beacon {

    private final String id;
    private final String place;
    private final double[] position;
    private final Set<String> beaconareas = new HashSet<>();

    public Beacon(JSONObject json, String place) {
        this.id = json.optString("id");
        this.place = place;

        JSONArray array = json.optJSONArray("position");
        this.position = new double[array != null ? array.length() : 0];
        for (int i = 0; i < position.length; i++) {
            position[i] = array.optDouble(i);
        }

        array = json.optJSONArray("beaconareas");
        for (int i = 0; array != null && i < array.length(); i++) {
            beaconareas.add(array.optString(i));
        }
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

    public double[] getPosition() {
        return position;
    }

    public Set<String> getBeaconareas() {
        return beaconareas;
    }
}

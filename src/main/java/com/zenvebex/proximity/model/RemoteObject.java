package com.zenvebex.proximity.model;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A JSON object received from the server. Getters return null for a missing key or a value of
 * another type.
 */
public class RemoteObject {

    private final JSONObject json;

    public RemoteObject(JSONObject json) {
        this.json = json;
    }

    public RemoteObject getRemoteObject(String key) {
        JSONObject object = json.optJSONObject(key);
        return object != null ? new RemoteObject(object) : null;
    }

    public JSONObject getJSONObject(String key) {
        return json.optJSONObject(key);
    }

    public JSONArray getJSONArray(String key) {
        return json.optJSONArray(key);
    }

    /**
     * The JSON text, which the constructor can read back through a JSONObject.
     */
    @Override
    public String toString() {
        return json.toString();
    }
}

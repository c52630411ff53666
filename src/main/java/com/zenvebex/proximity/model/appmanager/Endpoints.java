package com.zenvebex.proximity.model.appmanager;

import org.json.JSONObject;

/**
 * Server addresses from the configuration API ("endpoints" object). places, traces and pads are
 * base URLs ending in "/"; optout is the full opt-out page URL. A missing one reads as "".
 */
public class Endpoints {

    private final String places;
    private final String traces;
    private final String pads;
    private final String optout;

    public Endpoints(JSONObject json) {
        places = json.optString("places", "");
        traces = json.optString("traces", "");
        pads = json.optString("pads", "");
        optout = json.optString("optout", "");
    }

    public String getPlaces() {
        return places;
    }

    public String getTraces() {
        return traces;
    }

    public String getPads() {
        return pads;
    }

    public String getOptout() {
        return optout;
    }
}

package com.zenvebex.proximity.model.adv;

import org.json.JSONObject;

/**
 * Media shown in the notification. Only type "image" is used, with source the picture URL.
 */
public class Attachment {

    private final String type;
    private final String source;

    public Attachment(JSONObject json) {
        this.type = json.optString("type", null);
        this.source = json.optString("source", null);
    }

    public String getType() {
        return type;
    }

    public String getSource() {
        return source;
    }
}

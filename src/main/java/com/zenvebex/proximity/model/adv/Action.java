package com.zenvebex.proximity.model.adv;

import org.json.JSONObject;

/**
 * A notification button: its label and the content it opens.
 */
public class Action {

    private final String text;
    private final Content content;

    public Action(JSONObject json) {
        this.text = json.optString("text", null);
        this.content = new Content(json.optJSONObject("content"));
    }

    public String getText() {
        return text;
    }

    public Content getContent() {
        return content;
    }
}

package com.zenvebex.proximity.model.adv;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What an advertising shows when tapped. type is "custom", "link", "video", "html" or "image";
 * source is the payload, URL or HTML text; url an optional click-through; external tells whether a
 * link opens outside the app. Parcelled as its JSON text.
 */
public class Content implements Parcelable {

    private final JSONObject json;

    public Content(JSONObject json) {
        this.json = json;
    }

    public String getId() {
        return json.optString("id", null);
    }

    public String getType() {
        return json.optString("type", null);
    }

    public String getSource() {
        return json.optString("source", null);
    }

    public String getUrl() {
        return json.optString("url", null);
    }

    public boolean isExternal() {
        return json.optBoolean("external");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(json.toString());
    }

    public static final Creator<Content> CREATOR = new Creator<Content>() {
        @Override
        public Content createFromParcel(Parcel in) {
            try {
                return new Content(new JSONObject(in.readString()));
            } catch (JSONException e) {
                return null;
            }
        }

        @Override
        public Content[] newArray(int size) {
            return new Content[size];
        }
    };
}

package com.zenvebex.proximity.model.adv;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An advertising returned by the adv API: notification text, the event that triggered it, the
 * main content, action buttons and an attachment. "event", "content" and "attachment" must be
 * objects; "actions" may be missing. Parcelled as its JSON text.
 */
public class Adv implements Parcelable {

    private final JSONObject json;
    private final Event event;
    private final Content content;
    private final List<Action> actions = new ArrayList<>();
    private final Attachment attachment;

    public Adv(JSONObject json) {
        this.json = json;
        this.event = new Event(json.optJSONObject("event"));
        this.content = new Content(json.optJSONObject("content"));
        this.attachment = new Attachment(json.optJSONObject("attachment"));

        JSONArray array = json.optJSONArray("actions");
        for (int i = 0; array != null && i < array.length(); i++) {
            actions.add(new Action(array.optJSONObject(i)));
        }
    }

    public String getCampaignId() {
        return json.optString("campaignId", null);
    }

    public String getRuleId() {
        return json.optString("ruleId", null);
    }

    public String getTitle() {
        return json.optString("title", null);
    }

    public String getMessage() {
        return json.optString("message", null);
    }

    /**
     * Milliseconds to wait before the notification is shown.
     */
    public int getDelay() {
        return json.optInt("delay");
    }

    public Event getEvent() {
        return event;
    }

    public Content getContent() {
        return content;
    }

    public List<Action> getActions() {
        return actions;
    }

    public Attachment getAttachment() {
        return attachment;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(json.toString());
    }

    public static final Creator<Adv> CREATOR = new Creator<Adv>() {
        @Override
        public Adv createFromParcel(Parcel in) {
            try {
                return new Adv(new JSONObject(in.readString()));
            } catch (JSONException e) {
                return null;
            }
        }

        @Override
        public Adv[] newArray(int size) {
            return new Adv[size];
        }
    };

    /**
     * The queued event the server answered: type ("inplace", "nearplace", "inarea"), enter, place
     * and area. A missing or null id reads as null.
     */
    public static class Event {

        private final String type;
        private final boolean enter;
        private final String placeId;
        private final String areaId;

        Event(JSONObject json) {
            this.type = json.optString("type", null);
            this.enter = json.optBoolean("enter");
            this.placeId = json.isNull("placeId") ? null : json.optString("placeId");
            this.areaId = json.isNull("areaId") ? null : json.optString("areaId");
        }

        public String getType() {
            return type;
        }

        public boolean isEnter() {
            return enter;
        }

        public String getPlaceId() {
            return placeId;
        }

        public String getAreaId() {
            return areaId;
        }
    }
}

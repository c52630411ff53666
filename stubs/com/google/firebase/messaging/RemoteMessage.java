// Stand-in for Firebase Cloud Messaging's message: built from a Bundle whose "from" entry is the sender
// (e.g. "/topics/news") and whose other String entries are the data.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final String from;
    private final Map<String, String> data = new HashMap<>();

    public RemoteMessage(Bundle bundle) {
        from = bundle.getString("from");
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (!key.equals("from") && value instanceof String) {
                data.put(key, (String) value);
            }
        }
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }
}

// Stand-in for Google Play services geofencing: keeps the geofences registered per PendingIntent, as the
// system service would; none ever fires (the SDK measures distances itself on each location update).
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class GeofencingClient {

    private static final Map<PendingIntent, Map<String, Geofence>> REGISTERED = new HashMap<>();

    GeofencingClient() {
    }

    /** A geofence with the request id of a registered one replaces it. */
    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        synchronized (REGISTERED) {
            Map<String, Geofence> geofences = REGISTERED.get(pendingIntent);
            if (geofences == null) {
                geofences = new HashMap<>();
                REGISTERED.put(pendingIntent, geofences);
            }
            for (Geofence geofence : request.geofences) {
                geofences.put(geofence.requestId, geofence);
            }
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        synchronized (REGISTERED) {
            REGISTERED.remove(pendingIntent);
        }
        return Tasks.forResult(null);
    }
}

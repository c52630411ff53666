/*
 * Keeps an inside flag and a last-entered timestamp for each stored place in SharedPreferences.
 * didEnterPlace, which the geofence manager calls within 50 m, stamps the time and reports an
 * enter only on a change of flag. refreshPlacesStatus refreshes geofence status first and then
 * marks outside any inside place whose stamp is older than ten minutes.
 */
package com.zenvebex.proximity.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvebex.proximity.model.proximity.Place;
import com.zenvebex.proximity.scheduler.Scheduler;
import com.zenvebex.proximity.util.CompatUtils;
import com.zenvebex.proximity.util.Logger;

import java.util.HashMap;

final class PlacesManagerImpl implements PlacesManager {

    private final Context context;
    private boolean started;

    PlacesManagerImpl(Context context) {
        this.context = context;
    }

    boolean isReady() {
        if (!Factory.getStorageManager(context).getConfigurations().isEnabled()) {
            return false;
        }

        if (!CompatUtils.hasLocationPermissions(context)) {
            return false;
        }

        return true;
    }

    @Override
    public void refresh() {
        stopPlaceChecks();
        startPlaceChecks();
    }

    /**
     * Scheduling happens only when isReady holds, while stopPlaceChecks cancels and clears started
     * regardless.
     */
    public void startPlaceChecks() {
        if (!isReady()) {
            return;
        }

        Scheduler.schedulePlaceStatus(context);
        started = true;
    }

    public void stopPlaceChecks() {
        Scheduler.cancelPlaceStatus(context);
        started = false;
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    boolean isPlaceInside(String placeId) {
        SharedPreferences preferences = Factory.getSharedPreferences(context);
        return preferences.getBoolean("com.zenvebex.proximity-1.7.0.preferences.places.state." + placeId, false);
    }

    @Override
    public void didEnterPlace(String placeId, String source, String subsource) {
        SharedPreferences preferences = Factory.getSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();

        // Written on every call, even when already inside, which is what keeps the place from
        // timing out in refreshPlacesStatus.
        editor.putLong("com.zenvebex.proximity-1.7.0.preferences.places.timestamp." + placeId, System.currentTimeMillis());
        // Reads the stored flag, not this editor, so an enter is traced and queued once per
        // outside-to-inside change.
        if (!isPlaceInside(placeId)) {
            Logger.i("Place " + placeId + " is INSIDE");
            editor.putBoolean("com.zenvebex.proximity-1.7.0.preferences.places.state." + placeId, true);
            Factory.getTracesManager(context).traceInPlaceEvent(placeId, true, source, subsource);
            Factory.getAdvManager(context).queue("inplace", true, placeId, null);
        }
        editor.apply();
    }

    @Override
    public void refreshPlacesStatus() {
        // Runs first, so a geofence within 50 m restamps its place before the timeout check below.
        Factory.getGeofenceManager(context).refreshGeofencesStatus();

        HashMap<String, Place> places = Factory.getStorageManager(context).getPlaces();
        // A stamp 12 minutes old falls before the cutoff and the place goes outside; a stamp 9
        // minutes old keeps it inside. A missing stamp reads 0 and always counts as expired.
        final long inPlaceTimeout = System.currentTimeMillis() - (1000L * 60 * 10); // 10 minutes

        SharedPreferences preferences = Factory.getSharedPreferences(context);
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        for (String placeId : places.keySet()) {
            if (isPlaceInside(placeId) &&
                    Factory.getSharedPreferences(context).getLong("com.zenvebex.proximity-1.7.0.preferences.places.timestamp." + placeId, 0L) < inPlaceTimeout) {
                Logger.i("Place " + placeId + " is OUTSIDE");
                preferencesEditor.putBoolean("com.zenvebex.proximity-1.7.0.preferences.places.state." + placeId, false);
                Factory.getTracesManager(context).traceInPlaceEvent(placeId, false, null, null);
                Factory.getAdvManager(context).queue("inplace", false, placeId, null);
            }
        }

        preferencesEditor.apply();
    }
}

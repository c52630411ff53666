package com.zenvebex.proximity.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.zenvebex.proximity.ProximitySDK;
import com.zenvebex.proximity.manager.Factory;
import com.zenvebex.proximity.manager.GeofenceManager;

/**
 * Receives the geofence transitions registered by GeofenceManagerImpl. The manager works out
 * inside and outside by distance itself, so a transition only makes it re-check: with the
 * triggering fix when the intent carries one (LocationManager.KEY_LOCATION_CHANGED), else with the
 * last known location.
 */
public class GeofenceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ProximitySDK.isInitialized()) {
            return;
        }

        GeofenceManager geofenceManager = Factory.getGeofenceManager(context);
        Location location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
        if (location != null) {
            geofenceManager.onLocationChanged(location);
        } else {
            geofenceManager.refreshGeofencesStatus();
        }
    }
}

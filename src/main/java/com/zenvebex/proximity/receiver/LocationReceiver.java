package com.zenvebex.proximity.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.zenvebex.proximity.ProximitySDK;
import com.zenvebex.proximity.manager.Factory;

/**
 * Receives the location updates requested by GeofenceManagerImpl. The fix travels as
 * LocationManager.KEY_LOCATION_CHANGED; an intent without one is ignored by the manager.
 */
public class LocationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ProximitySDK.isInitialized()) {
            return;
        }

        Location location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
        Factory.getGeofenceManager(context).onLocationChanged(location);
    }
}

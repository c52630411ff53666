// Stand-in for Google Play services fused location: hands on to android.location.LocationManager.
// Updates sent to a PendingIntent carry the fix in the LocationManager.KEY_LOCATION_CHANGED extra.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

@SuppressLint("MissingPermission")
public class FusedLocationProviderClient {

    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest last known fix of the enabled providers, or null. */
    public Task<Location> getLastLocation() {
        Location last = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getTime() > last.getTime())) {
                last = location;
            }
        }
        return Tasks.forResult(last);
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, PendingIntent callbackIntent) {
        locationManager.requestLocationUpdates(request.provider(), request.interval, request.smallestDisplacement, callbackIntent);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(PendingIntent callbackIntent) {
        locationManager.removeUpdates(callbackIntent);
        return Tasks.forResult(null);
    }
}

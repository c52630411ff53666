// Stand-in for Google Play services location settings: answers from LocationManager's enabled providers.
package com.google.android.gms.location;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SettingsClient {

    private final Context context;

    SettingsClient(Context context) {
        this.context = context;
    }

    /** Fails with RESOLUTION_REQUIRED when a request's provider is off. */
    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (LocationRequest locationRequest : request.requests) {
            // This stub only asks LocationManager whether each request's provider is on. It never
            // reports SETTINGS_CHANGE_UNAVAILABLE, which Play services gives when the user cannot
            // change the settings.
            if (!locationManager.isProviderEnabled(locationRequest.provider())) {
                return Tasks.forException(new ResolvableApiException(CommonStatusCodes.RESOLUTION_REQUIRED));
            }
        }
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        return Tasks.forResult(new LocationSettingsResponse(new LocationSettingsStates(
                locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER),
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER),
                adapter != null && adapter.isEnabled())));
    }
}

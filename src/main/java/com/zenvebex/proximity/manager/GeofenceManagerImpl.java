/*
 * Tracks the device location through the fused location provider and keeps up to twenty circular
 * geofences, nearest first, registered with the geofencing client. startLocationUpdates creates
 * both clients, passes the cached fix to onLocationChanged, sends later fixes as broadcasts to
 * LocationReceiver and registers geofences whose transitions go to GeofenceReceiver.
 * stopLocationUpdates removes both registrations, and refresh runs stop and then start.
 * onLocationChanged stores the best fix in lastLocation, which buildGeofenceList uses for sorting
 * and refreshGeofencesStatus uses to decide inside or outside for every stored geofence. The
 * inside flags persist in SharedPreferences, keyed by geofence id, so enter and exit events are
 * traced and queued only when a flag changes.
 */
package com.zenvebex.proximity.manager;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.zenvebex.proximity.model.appmanager.Configurations;
import com.zenvebex.proximity.model.proximity.Place;
import com.zenvebex.proximity.receiver.GeofenceReceiver;
import com.zenvebex.proximity.receiver.LocationReceiver;
import com.zenvebex.proximity.scheduler.Scheduler;
import com.zenvebex.proximity.service.ForegroundService;
import com.zenvebex.proximity.util.CompatUtils;
import com.zenvebex.proximity.util.LocationUtils;
import com.zenvebex.proximity.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

final class GeofenceManagerImpl implements GeofenceManager {

    /**
     * The application context is kept, so this manager does not hold on to whatever component
     * passed it in.
     */
    private final Context context;

    /**
     * Created in startLocationUpdates and set to null in stopLocationUpdates; refreshGeofences and
     * stopLocationUpdates use null here to mean nothing is registered.
     */
    private FusedLocationProviderClient fusedLocationClient;
    private GeofencingClient geofencingClient;

    /**
     * Created lazily and reused, so the remove calls pass the same PendingIntent that was used to
     * register.
     */
    private PendingIntent locationPendingIntent;
    private PendingIntent geofencePendingIntent;

    private boolean started;
    /**
     * The best fix accepted so far; while it is null, sorting is skipped and
     * refreshGeofencesStatus does nothing.
     */
    private Location lastLocation;

    GeofenceManagerImpl(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Both the stored enabled flag and the location permission must hold, or startLocationUpdates
     * returns without registering anything.
     */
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
        // Stopping first removes the current update request and geofences, so the restart
        // registers a request built from freshly read configuration and a freshly built geofence
        // list.
        stopLocationUpdates();
        startLocationUpdates();
    }

    @SuppressLint("MissingPermission")
    void startLocationUpdates() {
        if (!isReady()) {
            return;
        }

        // The clients are assigned before the second permission check, so if that check fails they
        // stay set while started stays false.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        geofencingClient = LocationServices.getGeofencingClient(context);

        if (!CompatUtils.hasLocationPermissions(context)) {
            return;
        }

        // Set before any task completes; failures are only logged, so isStarted can report true
        // while registrations failed.
        started = true;
        final LocationRequest locationRequest = createLocationRequest();
        // Seeds lastLocation from the cached fix; a null result, meaning no fix is cached, is
        // ignored.
        fusedLocationClient.getLastLocation()
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        logLocationFailure("FusedLocationProviderClient.getLastLocation", exception);
                    }
                })
                .addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        if (location != null) {
                            onLocationChanged(location);
                        }
                    }
                });
        // Later fixes arrive as broadcasts to LocationReceiver through the shared PendingIntent
        // rather than through a callback on this object.
        fusedLocationClient.requestLocationUpdates(locationRequest, getLocationPendingIntent())
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        logLocationFailure("FusedLocationProviderClient.requestLocationUpdates", exception);
                    }
                });

        // Runs after geofencingClient is assigned, because refreshGeofences returns early while it
        // is null.
        refreshGeofences();

        // The settings check only logs what is usable; it neither prompts the user nor changes
        // what was registered above.
        Task<LocationSettingsResponse> locationSettings = LocationServices.getSettingsClient(context)
                .checkLocationSettings(
                        new LocationSettingsRequest.Builder()
                                .addLocationRequest(locationRequest)
                                .build()
                );
        locationSettings.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                logLocationFailure("LocationSettingsRequest.checkLocationSettings", exception);
            }
        });

        locationSettings.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                if (locationSettingsResponse != null) {
                    LocationSettingsStates states = locationSettingsResponse.getLocationSettingsStates();
                    Logger.v(String.format(
                            "Current Location Settings : (location = %s, network location = %s, gps location = %s, ble = %s)",
                            states.isLocationUsable(),
                            states.isNetworkLocationUsable(),
                            states.isGpsUsable(),
                            states.isBleUsable()
                    ));
                }
            }
        });
    }

    /**
     * When permission is missing it returns at once, leaving the clients and started as they were.
     */
    void stopLocationUpdates() {
        if (!CompatUtils.hasLocationPermissions(context)) {
            return;
        }

        if (fusedLocationClient != null) {
            fusedLocationClient.removeLocationUpdates(getLocationPendingIntent())
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception exception) {
                            logLocationFailure("FusedLocationProviderClient.removeLocationUpdates", exception);
                        }
                    });
            fusedLocationClient = null;
        }

        if (geofencingClient != null) {
            removeGeofences();
            geofencingClient = null;
        }

        started = false;
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public Location getLastKnownLocation() {
        return lastLocation;
    }

    /**
     * Distance is in meters and the interval setting in seconds; for example, 60 gives a 60000 ms
     * interval and 30000 ms for both max wait and fastest interval.
     */
    @NonNull
    private LocationRequest createLocationRequest() {
        Configurations configurations = Factory.getStorageManager(context).getConfigurations();
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setSmallestDisplacement(configurations.getMinimumLocationUpdateDistance());
        locationRequest.setInterval(configurations.getMinimumLocationUpdateInterval() * 1000L);
        locationRequest.setMaxWaitTime(configurations.getMinimumLocationUpdateInterval() * 500L);
        locationRequest.setFastestInterval(configurations.getMinimumLocationUpdateInterval() * 500L);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        return locationRequest;
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT; the target receiver and action differ from the
     * geofence PendingIntent, so the two do not replace each other.
     */
    private synchronized PendingIntent getLocationPendingIntent() {
        if (locationPendingIntent == null) {
            Intent intent = new Intent(context, LocationReceiver.class);
            intent.setAction("com.zenvebex.proximity.receiver.LocationReceiver.LOCATION_UPDATE");
            locationPendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        return locationPendingIntent;
    }

    /**
     * Synchronized on the same monitor as the PendingIntent getters, so updating lastLocation and
     * computing the status do not interleave with another fix.
     */
    @Override
    synchronized public void onLocationChanged(Location location) {
        if (location == null) {
            return;
        }

        // Only a fix that LocationUtils.isBetterLocation ranks above the stored one replaces
        // lastLocation.
        final boolean isBetter = LocationUtils.isBetterLocation(location, this.lastLocation);
        Logger.v(String.format(Locale.US, "GeofenceManager.onLocationChanged(latitude=%s, longitude=%s, isbetter=%s)", location.getLatitude(), location.getLongitude(), isBetter));

        if (isBetter) {
            Location previousLocation = this.lastLocation;
            this.lastLocation = location;
            // The first accepted fix is always traced; after that only moves over 5 m are traced,
            // so a better fix 3 m from the previous one updates lastLocation but records no trace.
            if (previousLocation == null || location.distanceTo(previousLocation) > 5) {
                Factory.getTracesManager(context).traceLocation(location);
            }
        }
        // Runs on every non-null fix, even one that was rejected, and uses lastLocation rather
        // than the incoming location.
        refreshGeofencesStatus();

        // A local broadcast, so in-app listeners know they can read getLastKnownLocation again.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.zenvebex.proximity.manager.GeofenceManager.LOCATION_UPDATED"));
    }

    /**
     * ResolvableApiException is tested first because it extends ApiException and would otherwise
     * be caught by the second branch.
     */
    private static void logLocationFailure(final String action, @NonNull Exception e) {
        if (e instanceof ResolvableApiException) {
            Logger.e(action + " Resolvable Api Exception: " + CommonStatusCodes.getStatusCodeString(((ApiException) e).getStatusCode()));
        } else if (e instanceof ApiException) {
            Logger.e(action + " Api Exception: " + CommonStatusCodes.getStatusCodeString(((ApiException) e).getStatusCode()));
        } else {
            Logger.e(action + " Unknown Exception: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void refreshGeofences() {
        // Does nothing before startLocationUpdates or after stopLocationUpdates.
        if (geofencingClient == null) {
            return;
        }
        // Everything is removed before adding, so the registered set becomes exactly the current
        // nearest list rather than growing with each call.
        removeGeofences();

        List<Geofence> detectedGeofences = buildGeofenceList();

        // With no stored geofences nothing is added, and the removal above leaves none registered.
        if (!detectedGeofences.isEmpty()) {
            GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
            // A device already inside a geofence at registration gets an enter transition straight
            // away.
            builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
            builder.addGeofences(detectedGeofences);
            PendingIntent intent = getGeofencePendingIntent();

            // Needs fine location in particular; without it the geofences are not added and
            // nothing is logged.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                geofencingClient.addGeofences(builder.build(), intent)
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception exception) {
                                logGeofenceFailure("GeofencingClient.addGeofences failed : ", exception);
                            }
                        });
            }
        }
    }

    /**
     * The stored values are copied into a list because the map has no order that could be sorted;
     * with 30 stored geofences and a known fix, the 20 closest to lastLocation are built, and
     * without a fix 20 are taken in map iteration order.
     */
    @NonNull
    List<Geofence> buildGeofenceList() {
        List<com.zenvebex.proximity.model.proximity.Geofence> storedGeofences =
                new ArrayList<>(Factory.getStorageManager(context).getGeofences().values());

        if (lastLocation != null) {
            try {
                Collections.sort(storedGeofences, new Comparator<com.zenvebex.proximity.model.proximity.Geofence>() {
                    @Override
                    public int compare(com.zenvebex.proximity.model.proximity.Geofence lhs, com.zenvebex.proximity.model.proximity.Geofence rhs) {
                        return Float.compare(lastLocation.distanceTo(lhs.getLocation()), lastLocation.distanceTo(rhs.getLocation()));
                    }
                });
            } catch (Throwable throwable) {
                // If sorting throws, the list is used in whatever order it is in and is still cut
                // to 20.
                Logger.e("Cannot sort geofences ", throwable);
            }
        }

        List<Geofence> detectedGeofences = new ArrayList<>();
        for (int i = 0; i < storedGeofences.size() && i < 20; i++) {
            com.zenvebex.proximity.model.proximity.Geofence regionGeofence = storedGeofences.get(i);
            Geofence.Builder builder = new Geofence.Builder();
            builder.setExpirationDuration(Geofence.NEVER_EXPIRE);
            // The stored id becomes the request id, so transition events can be mapped back to the
            // stored geofence.
            builder.setRequestId(regionGeofence.getId());
            builder.setCircularRegion(regionGeofence.getLatitude(), regionGeofence.getLongitude(), regionGeofence.getRadius());
            builder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT);
            detectedGeofences.add(builder.build());
        }

        return detectedGeofences;
    }

    /**
     * Checks distances to every stored geofence, not just the 20 registered, against lastLocation,
     * rather than waiting for transition events.
     */
    @Override
    public void refreshGeofencesStatus() {
        if (lastLocation == null) {
            return;
        }

        List<String> detectedPlaces = new ArrayList<>();
        HashMap<String, com.zenvebex.proximity.model.proximity.Geofence> storedGeofences = Factory.getStorageManager(context).getGeofences();
        SharedPreferences preferences = Factory.getSharedPreferences(context);
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        for (String geofenceId : storedGeofences.keySet()) {
            com.zenvebex.proximity.model.proximity.Geofence regionGeofence = storedGeofences.get(geofenceId);
            final float distance = lastLocation.distanceTo(regionGeofence.getLocation());

            Logger.v("Geofence " + geofenceId + " distance  = " + distance + " meters (" + regionGeofence.getRadius() + " radius )");

            // The boundary counts as inside: with radius 100 and distance 100 the geofence is
            // inside.
            if (distance <= regionGeofence.getRadius()) {
                detectedPlaces.add(regionGeofence.getPlace());

                // A missing flag reads as false, so a geofence never seen before counts as outside
                // and its first inside pass traces and queues an enter.
                if (!preferences.getBoolean("com.zenvebex.proximity-1.7.0.preferences.geofences.state." + geofenceId, false)) {
                    Logger.i("Geofence " + geofenceId + " is INSIDE");
                    preferencesEditor.putBoolean("com.zenvebex.proximity-1.7.0.preferences.geofences.state." + geofenceId, true);
                    Factory.getTracesManager(context).traceNearPlaceEvent(regionGeofence.getPlace(), geofenceId, true);
                    Factory.getAdvManager(context).queue("nearplace", true, regionGeofence.getPlace(), null);
                } else {
                    Logger.d("Geofence " + geofenceId + " already INSIDE");
                }

                // Radius 200 at distance 120 sets the geofence inside but does not enter the
                // place; at distance 40 didEnterPlace runs on every refresh, which keeps that
                // place's timestamp current.
                if (distance < 50) {
                    // within 50 meters, mark the place as entered
                    Factory.getPlacesManager(context).didEnterPlace(regionGeofence.getPlace(), "geofence", geofenceId);
                }
            } else {
                // An exit is reported only for a geofence whose stored flag says inside.
                if (preferences.getBoolean("com.zenvebex.proximity-1.7.0.preferences.geofences.state." + geofenceId, false)) {
                    Logger.i("Geofence " + geofenceId + " is OUTSIDE");
                    preferencesEditor.putBoolean("com.zenvebex.proximity-1.7.0.preferences.geofences.state." + geofenceId, false);
                    Factory.getTracesManager(context).traceNearPlaceEvent(regionGeofence.getPlace(), geofenceId, false);
                    Factory.getAdvManager(context).queue("nearplace", false, regionGeofence.getPlace(), null);
                } else {
                    Logger.d("Geofence " + geofenceId + " already OUTSIDE");
                }
            }
        }

        // force beacon scanning to foreground when a nearby place with beacons was not detected in the last day
        if (!detectedPlaces.isEmpty()) {
            // A place can be listed more than once when several geofences share it; the first
            // place with beacons that was last stamped more than a day ago (86400000 ms) gets
            // stamped now and ends the search, and a place never stamped reads 0 and always
            // qualifies.
            final long now = System.currentTimeMillis();
            boolean detected = false;
            for (String placeName : detectedPlaces) {
                Place place = Factory.getStorageManager(context).getPlace(placeName);
                if (place != null && !place.getBeacons().isEmpty() &&
                        (now - preferences.getLong("com.zenvebex.proximity-1.7.0.preferences.geofences.place-detected." + placeName, 0L)) > (1000L * 60 * 60 * 24)) {
                    preferencesEditor.putLong("com.zenvebex.proximity-1.7.0.preferences.geofences.place-detected." + placeName, now);
                    detected = true;
                    break;
                }
            }

            if (detected) {
                // Both beacon managers are forced to the foreground, and a stop is scheduled
                // 120000 ms later.
                Factory.getBeaconsManager(context).forceForeground(true);
                Factory.getBeaconareaManager(context).forceForeground(true);
                Scheduler.scheduleForcedForegroundStop(context, 2 * 60 * 1000L);
                // On Android O and later the foreground service is started only when the
                // configuration asks for one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (Factory.getStorageManager(context).getConfigurations().hasForegroundService()) {
                        context.startForegroundService(new Intent(context, ForegroundService.class));
                    }
                }
            }
        }

        // One apply writes every flag and timestamp change from this pass; reads in the loop went
        // to preferences, not to the editor.
        preferencesEditor.apply();
    }

    /**
     * Callers check geofencingClient for null first; removing by PendingIntent drops every
     * geofence registered with it.
     */
    private void removeGeofences() {
        geofencingClient.removeGeofences(getGeofencePendingIntent())
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        logGeofenceFailure("GeofencingClient.removeGeofences failed : ", exception);
                    }
                });
    }

    /**
     * Same request code 0 as the location intent, kept apart by the different receiver and action.
     */
    private synchronized PendingIntent getGeofencePendingIntent() {
        if (geofencePendingIntent == null) {
            Intent intent = new Intent(context, GeofenceReceiver.class);
            intent.setAction("com.zenvebex.proximity.receiver.GeofenceReceiver.GEOFENCE_EVENT");
            geofencePendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        return geofencePendingIntent;
    }

    /**
     * GeofenceStatusCodes names the geofence-specific status codes that CommonStatusCodes does not
     * cover.
     */
    private static void logGeofenceFailure(final String action, @NonNull Exception e) {
        if (e instanceof ResolvableApiException) {
            Logger.e(action + " Resolvable Api Exception: " + GeofenceStatusCodes.getStatusCodeString(((ApiException) e).getStatusCode()));
        } else if (e instanceof ApiException) {
            Logger.e(action + " Api Exception: " + GeofenceStatusCodes.getStatusCodeString(((ApiException) e).getStatusCode()));
        } else {
            Logger.e(action + " Unknown Exception: " + e.getLocalizedMessage());
        }
    }
}

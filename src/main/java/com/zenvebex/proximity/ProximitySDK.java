/*
 * Keeps one process-wide SDK instance that holds credentials and device identifiers and drives the
 * feature managers obtained from Factory. init must run first. It creates the instance, restores
 * identifiers from shared preferences and listens for local location broadcasts to fetch nearby
 * places. It also starts a background advertising-ID lookup whose result schedules configuration
 * updates and database cleanup and refreshes the managers. updateConfiguration and updatePlaces
 * fetch remote data through Client, hand it to the StorageManager and then refresh the affected
 * managers; they share one in-progress flag, so only one of the two requests runs at a time.
 * onStart and onStop mark session boundaries, and onStop persists the identifiers.
 */
package com.zenvebex.proximity;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.zenvebex.proximity.listener.CustomActionListener;
import com.zenvebex.proximity.manager.AdvManager;
import com.zenvebex.proximity.manager.BeaconareaManager;
import com.zenvebex.proximity.manager.BeaconsManager;
import com.zenvebex.proximity.manager.Factory;
import com.zenvebex.proximity.manager.GeofenceManager;
import com.zenvebex.proximity.manager.PlacesManager;
import com.zenvebex.proximity.manager.StorageManager;
import com.zenvebex.proximity.manager.TracesManager;
import com.zenvebex.proximity.manager.WifinetworkManager;
import com.zenvebex.proximity.model.RemoteObject;
import com.zenvebex.proximity.model.appmanager.Configurations;
import com.zenvebex.proximity.remote.Client;
import com.zenvebex.proximity.scheduler.Scheduler;
import com.zenvebex.proximity.util.CompatUtils;
import com.zenvebex.proximity.util.Logger;
import com.zenvebex.proximity.util.NetworkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * The static context field only ever holds the application context taken in init, not an activity
 * context, which is why the static-context lint warning is suppressed.
 */
@SuppressLint("StaticFieldLeak")
public class ProximitySDK {

    /**
     * Replaced on every init call; getInstance throws until the first init has assigned it.
     */
    private static ProximitySDK sharedInstance;
    /**
     * Read when building the configuration request: true sends sandbox=1 and false sends
     * sandbox=0.
     */
    private static boolean debugMode = false;
    /**
     * Set only at the end of init, so isInitialized stays false while init is still registering
     * its receiver and callbacks.
     */
    private static boolean sdkInitialized = false;

    private static Context applicationContext;

    private final String apiKey;
    private final String secret;
    /**
     * Restored from preferences or freshly generated in loadPreferences, and written back only by
     * savePreferences, which runs from onStop.
     */
    private String installationId;
    /**
     * Replaced with a new random UUID on every onStart.
     */
    private String sessionId;
    /**
     * Null whenever ad tracking is limited or no advertising info could be fetched.
     */
    private String advertisingId;
    private boolean limitAdTracking;
    /**
     * Read and cleared under the instance lock after the first configuration response, so that
     * path traces a session start at most once per instance.
     */
    private boolean firstSessionPending = true;
    /**
     * Shared by updateConfiguration and updatePlaces. It is set under the instance lock and
     * cleared in each completion callback without the lock, hence volatile.
     */
    private volatile boolean updateInProgress;

    /**
     * Location used for the last places request, and null until the first places response arrives.
     * updatePlaces skips new requests while the device stays closer to it than the configured
     * minimum distance.
     */
    private Location lastPlacesLocation;

    /**
     * The list is synchronized, but the compound check-then-add and the copy still lock on the
     * list itself so they act as one step.
     */
    private final List<CustomActionListener> customActionListeners = Collections.synchronizedList(new ArrayList<CustomActionListener>());

    private ProximitySDK(String apiKey, String secret) {
        this.apiKey = apiKey;
        this.secret = secret;
    }

    /**
     * Must be called before getInstance. The context and instance are assigned before the receiver
     * and the advertising lookup are set up, because both of their callbacks dereference
     * sharedInstance and applicationContext.
     */
    public static void init(final Application application, final String apiKey, final String secret) {
        Logger.v("ProximitySDK.init()");

        applicationContext = application.getApplicationContext();

        sharedInstance = new ProximitySDK(apiKey, secret);
        sharedInstance.loadPreferences();

        // Every location broadcast from GeofenceManager triggers a places fetch; updatePlaces
        // itself filters by configuration, network and distance.
        LocalBroadcastManager.getInstance(application).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        sharedInstance.updatePlaces();
                    }
                }, new IntentFilter("com.zenvebex.proximity.manager.GeofenceManager.LOCATION_UPDATED")
        );

        // The lookup runs off the main thread, and the callback runs on the main thread once it
        // finishes. The identifiers are updated there before configuration updates are scheduled
        // and the managers are refreshed.
        AdvertisingIdLoader.start(application, new AdvertisingIdCallback() {
            @Override
            public void onAdvertisingIdLoaded(String id, boolean isTrackingLimited) {
                sharedInstance.updateAdvertisingInfo(id, isTrackingLimited);
                Scheduler.scheduleConfigurationUpdate(applicationContext);
                Scheduler.scheduleDatabaseCleanup(applicationContext);
                sharedInstance.refreshManagers();
            }
        });

        // The lifecycle manager's background state is read later in updateConfiguration to decide
        // whether to trace a session start.
        application.registerActivityLifecycleCallbacks(Factory.getLifecycleManager());

        sdkInitialized = true;
    }

    public static ProximitySDK getInstance() {
        if (sharedInstance != null) {
            return sharedInstance;
        }

        throw new IllegalStateException("ProximitySDK.init() must be called before accessing ProximitySDK.getInstance()");
    }

    public static boolean isInitialized() {
        return sdkInitialized;
    }

    /**
     * Each value falls back to a default when its key is missing: a new random UUID for both
     * identifiers, null for the advertising ID and false for limited tracking. The contains checks
     * only decide whether to log a restored value; generated identifiers are not stored until
     * savePreferences runs.
     */
    private void loadPreferences() {
        Logger.v("ProximitySDK.load()");

        SharedPreferences sharedPreferences = Factory.getSharedPreferences(applicationContext);

        installationId = sharedPreferences.getString(SharedPreferenceKeys.INSTALLATION_UUID, UUID.randomUUID().toString());
        if (sharedPreferences.contains(SharedPreferenceKeys.INSTALLATION_UUID)) {
            Logger.d("Restored saved installationId value " + installationId);
        }

        sessionId = sharedPreferences.getString(SharedPreferenceKeys.SESSION_UUID, UUID.randomUUID().toString());
        if (sharedPreferences.contains(SharedPreferenceKeys.SESSION_UUID)) {
            Logger.d("Restored saved sessionId value " + sessionId);
        }

        advertisingId = sharedPreferences.getString(SharedPreferenceKeys.ADVERTISING_ID, null);
        if (sharedPreferences.contains(SharedPreferenceKeys.ADVERTISING_ID)) {
            Logger.d("Restored saved advertisingId value " + advertisingId);
        }

        limitAdTracking = sharedPreferences.getBoolean(SharedPreferenceKeys.LIMITED_AD_TRACKING, false);
        if (sharedPreferences.contains(SharedPreferenceKeys.LIMITED_AD_TRACKING)) {
            Logger.d("Restored saved isLimitAdTrackingEnabled value " + limitAdTracking);
        }
    }

    /**
     * Writes all four values in one editor and applies them asynchronously, so the call returns
     * before the values reach disk.
     */
    private void savePreferences() {
        Logger.v("ProximitySDK.save()");

        SharedPreferences.Editor editor = Factory.getSharedPreferences(applicationContext).edit();

        editor.putString(SharedPreferenceKeys.INSTALLATION_UUID, installationId);
        editor.putString(SharedPreferenceKeys.SESSION_UUID, sessionId);
        editor.putString(SharedPreferenceKeys.ADVERTISING_ID, advertisingId);
        editor.putBoolean(SharedPreferenceKeys.LIMITED_AD_TRACKING, limitAdTracking);

        editor.apply();
    }

    /**
     * Refreshes managers only when the stored configuration is enabled and location permission is
     * held; otherwise it does nothing.
     */
    public void checkPendingPermissions() {
        Configurations configurations = Factory.getStorageManager(applicationContext).getConfigurations();

        // If sdk enabled and required permissions are present, bring up all managers.

        if (configurations.isEnabled() && CompatUtils.hasLocationPermissions(applicationContext)) {
            refreshManagers();
        }
    }

    /**
     * Refreshes the seven managers in a fixed order, reading each manager's started state right
     * after its refresh for the log.
     */
    private void refreshManagers() {
        Logger.v("Refreshing managers");

        TracesManager tracesManager = Factory.getTracesManager(applicationContext);
        tracesManager.refresh();
        Logger.v(String.format("TracesManager => %s", tracesManager.isStarted() ? "started" : "not started"));

        PlacesManager placesManager = Factory.getPlacesManager(applicationContext);
        placesManager.refresh();
        Logger.v(String.format("PlacesManager => %s", placesManager.isStarted() ? "started" : "not started"));

        WifinetworkManager wifiNetworkManager = Factory.getWifiManager(applicationContext);
        wifiNetworkManager.refresh();
        Logger.v(String.format("WifinetworkManager => %s", wifiNetworkManager.isStarted() ? "started" : "not started"));

        BeaconsManager beaconsManager = Factory.getBeaconsManager(applicationContext);
        beaconsManager.refresh();
        Logger.v(String.format("BeaconsManager => %s", beaconsManager.isStarted() ? "started" : "not started"));

        BeaconareaManager beaconareaManager = Factory.getBeaconareaManager(applicationContext);
        beaconareaManager.refresh();
        Logger.v(String.format("BeaconareaManager => %s", beaconareaManager.isStarted() ? "started" : "not started"));

        GeofenceManager geofenceManager = Factory.getGeofenceManager(applicationContext);
        geofenceManager.refresh();
        Logger.v(String.format("GeofenceManager => %s", geofenceManager.isStarted() ? "started" : "not started"));

        AdvManager advManager = Factory.getAdvManager(applicationContext);
        advManager.refresh();
        Logger.v(String.format("AdvManager => %s", advManager.isStarted() ? "started" : "not started"));
    }

    /**
     * Drops the identifier when tracking is limited: ("abc", true) stores null with limited=true,
     * while ("abc", false) stores "abc". Nothing is persisted until savePreferences runs.
     */
    void updateAdvertisingInfo(String id, boolean isTrackingLimited) {
        limitAdTracking = isTrackingLimited;
        advertisingId = isTrackingLimited ? null : id;
    }

    /**
     * If a configuration or places request is already running, the listener is told false at once
     * and no request is made. Otherwise the request goes out. Whatever its status, the managers
     * are refreshed and the first-session check runs before the listener hears the result.
     */
    public void updateConfiguration(@Nullable final UpdateConfigurationListener updateConfigurationListener) {
        Logger.v("ProximitySDK.updateConfiguration()");

        // The check and the set happen under one lock so two callers cannot both see the flag
        // false and start parallel requests.
        synchronized (this) {
            if (updateInProgress) {
                Logger.v("ProximitySDK.updateConfiguration delayed : another update is in progress");
                if (updateConfigurationListener != null) {
                    updateConfigurationListener.onConfigurationUpdate(false);
                }
                return;
            }

            updateInProgress = true;
        }

        Client client = Client.newInstance();
        client.setEndpoint("https://appmanager.example/api/v1.0/");
        client.setApiKey(apiKey);
        client.setSecret(secret);
        client.setAuthorization(Client.Authorization.SIGNATURE);
        client.setParallelExecution(true);

        // Query parameters identify the host app and device, and the sandbox flag comes from debug
        // mode.
        HashMap<String, String> params = new HashMap<>();
        params.put("bundleId", applicationContext.getPackageName());
        params.put("platformName", "android");
        params.put("platformVersion", String.valueOf(Build.VERSION.SDK_INT));
        params.put("sdkVersion", "1.7.0");
        params.put("deviceModel", Build.MODEL);
        params.put("sandbox", String.valueOf(debugMode ? 1 : 0));

        client.get("application/configuration", params, new Client.CompletionListener() {
            @Override
            public void onComplete(int statusCode, RemoteObject remoteObject, Error error) {
                // Cleared before any processing, so a failed response still frees the flag for the
                // next request.
                updateInProgress = false;
                Logger.v("ProximitySDK.updateConfiguration() = " + (statusCode == 200 ? "success" : "failed (" + statusCode + ")"));

                final StorageManager storageManager = Factory.getStorageManager(applicationContext);

                // Only a 200 with a body replaces the stored configuration; on any other outcome
                // the previous configuration stays and managers refresh against it.
                if (statusCode == 200 && remoteObject != null) {
                    storageManager.parseAppManagerData(remoteObject.getRemoteObject("data"));
                }

                refreshManagers();

                // Runs after the first response, success or not. If the app is in the background
                // at that moment, no session start is traced here, and later starts come from
                // onStart.
                synchronized (ProximitySDK.this) {
                    if (firstSessionPending) {
                        firstSessionPending = false;

                        if (!Factory.getLifecycleManager().inBackground()) {
                            Logger.v("Session Started");
                            Factory.getTracesManager(applicationContext).traceSessionStart();
                        }
                    }
                }

                if (updateConfigurationListener != null) {
                    // Success requires both status 200 and a non-null body, matching the condition
                    // used for parsing above.
                    updateConfigurationListener.onConfigurationUpdate(statusCode == 200 && remoteObject != null);
                }
            }
        });
    }

    /**
     * Returns with no request and no flag change when configuration is disabled, the network is
     * down, no location is known, or the device has moved less than the minimum distance since the
     * last places request. Example: with a 500-metre minimum, a move of 320 metres sends nothing
     * and a move of 620 metres sends a request.
     */
    public void updatePlaces() {
        if (!Factory.getStorageManager(applicationContext).getConfigurations().isEnabled()) {
            return;
        }

        if (!NetworkUtils.isNetworkAvailable(applicationContext)) {
            return;
        }

        final Location lastKnownLocation = Factory.getGeofenceManager(applicationContext).getLastKnownLocation();

        if (lastKnownLocation == null) {
            return;
        }

        final Configurations configurations = Factory.getStorageManager(applicationContext).getConfigurations();

        if (lastPlacesLocation != null && lastPlacesLocation.distanceTo(lastKnownLocation) < configurations.getMinimumPlacesUpdateDistance()) {
            return;
        }

        // Unlike updateConfiguration, a call skipped here has no listener to notify.
        synchronized (this) {
            if (updateInProgress) {
                Logger.v("ProximitySDK.updatePlaces delayed : another update is in progress");
                return;
            }

            updateInProgress = true;
        }


        Client client = Client.newInstance();
        // The endpoint is read from storage, so it reflects the last parsed configuration
        // response.
        client.setEndpoint(Factory.getStorageManager(applicationContext).getEndpoints().getPlaces());
        client.setApiKey(apiKey);
        client.setSecret(secret);
        client.setAuthorization(Client.Authorization.SIGNATURE);
        client.setParallelExecution(true);

        HashMap<String, String> params = new HashMap<>();
        params.put("lat", String.valueOf(lastKnownLocation.getLatitude()));
        params.put("lon", String.valueOf(lastKnownLocation.getLongitude()));
        // The radius comes from the stored configuration and is sent in its string form.
        params.put("radius", String.valueOf(configurations.getPlacesUpdateRadius()));

        Logger.v("ProximitySDK.updatePlaces(coordinates = [" + lastKnownLocation.getLatitude() + "," + lastKnownLocation.getLongitude() + "], radius = " + configurations.getPlacesUpdateRadius() + ")");

        client.get("application/places", params, new Client.CompletionListener() {
            @Override
            public void onComplete(int statusCode, RemoteObject remoteObject, Error error) {
                Logger.v("ProximitySDK.updatePlaces() = " + (statusCode == 200 ? "success" : "failed (" + statusCode + ")"));

                // The location is recorded even on failure, so a failed request also holds off the
                // next one until the device moves the minimum distance.
                lastPlacesLocation = lastKnownLocation;
                updateInProgress = false;

                if (statusCode == 200 && remoteObject != null) {
                    Factory.getStorageManager(applicationContext).parseProximityData(remoteObject.getRemoteObject("data"));
                }

                // Beacons and geofences are rebuilt after every response, from freshly parsed data
                // on success or from the existing stored data otherwise.
                BeaconsManager beaconsManager = Factory.getBeaconsManager(applicationContext);
                beaconsManager.refresh();
                Logger.v(String.format("BeaconsManager => %s", beaconsManager.isStarted() ? "started" : "not started"));

                Factory.getGeofenceManager(applicationContext).refreshGeofences();
                Factory.getGeofenceManager(applicationContext).refreshGeofencesStatus();
            }
        });
    }

    /**
     * A new session ID is generated even when the SDK is disabled, but beacon background mode and
     * the session trace update only when enabled. The new ID is not persisted here.
     */
    public void onStart() {
        sessionId = UUID.randomUUID().toString();

        Configurations configurations = Factory.getStorageManager(applicationContext).getConfigurations();

        if (configurations.isEnabled()) {
            Factory.getBeaconsManager(applicationContext).updateBackgroundMode();
            Factory.getBeaconareaManager(applicationContext).updateBackgroundMode();
            Factory.getTracesManager(applicationContext).traceSessionStart();
            Logger.v("Session Started");
        }
    }

    /**
     * Saves the identifiers before checking whether the SDK is enabled, so the current session ID
     * and any generated installation ID are restored by the next loadPreferences.
     */
    public void onStop() {
        savePreferences();

        Configurations configurations = Factory.getStorageManager(applicationContext).getConfigurations();

        if (configurations.isEnabled()) {
            Factory.getBeaconsManager(applicationContext).updateBackgroundMode();
            Factory.getBeaconareaManager(applicationContext).updateBackgroundMode();
            Factory.getTracesManager(applicationContext).traceSessionEnd();
            Logger.v("Session Stopped");
        }
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static boolean isDebug() {
        return debugMode;
    }

    public static void setDebug(boolean debugMode) {
        ProximitySDK.debugMode = debugMode;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getSecret() {
        return secret;
    }

    public String getInstallationId() {
        return installationId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getAdvertisingIdentifier() {
        return advertisingId;
    }

    public boolean isLimitAdTrackingEnabled() {
        return limitAdTracking;
    }

    /**
     * The check and add run under the list's lock, so concurrent adds of the same listener cannot
     * insert it twice.
     */
    public void addCustomActionListener(CustomActionListener customActionListener) {
        synchronized (customActionListeners) {
            if (!customActionListeners.contains(customActionListener)) {
                customActionListeners.add(customActionListener);
            }
        }
    }

    public void removeCustomActionListener(CustomActionListener customActionListener) {
        synchronized (customActionListeners) {
            if (customActionListeners.contains(customActionListener)) {
                customActionListeners.remove(customActionListener);
            }
        }
    }

    /**
     * Returns a snapshot copy, so callers can iterate it while listeners are added or removed.
     */
    public synchronized List<CustomActionListener> getCustomActionListeners() {
        synchronized (customActionListeners) {
            return new ArrayList<>(customActionListeners);
        }
    }

    public static final String VERSIONED_PREFIX = "com.zenvebex.proximity-1.7.0.preferences";

    public interface UpdateConfigurationListener {

        void onConfigurationUpdate(boolean success);
    }

    /**
     * Keys take the form "com.zenvebex.proximity.preferences.SESSION_UUID".
     */
    interface SharedPreferenceKeys {

        String PREFIX = "com.zenvebex.proximity.preferences.";

        String SESSION_UUID = PREFIX + "SESSION_UUID";
        String INSTALLATION_UUID = PREFIX + "INSTALLATION_UUID";
        String ADVERTISING_ID = PREFIX + "ADVERTISING_ID";
        String LIMITED_AD_TRACKING = PREFIX + "LIMITED_AD_TRACKING";
    }

    interface AdvertisingIdCallback {

        void onAdvertisingIdLoaded(String id, boolean isTrackingLimited);
    }

    /**
     * Fetches ad info on a background thread through CompatUtils.getIDFA and delivers it to the
     * callback from onPostExecute on the main thread.
     */
    final static class AdvertisingIdLoader extends AsyncTask<Void, Void, CompatUtils.AdInfo> {

        static void start(Context applicationContext, AdvertisingIdCallback callback) {
            new AdvertisingIdLoader(applicationContext, callback).execute();
        }

        final private Context context;
        final private AdvertisingIdCallback callback;

        AdvertisingIdLoader(Context context, AdvertisingIdCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        protected CompatUtils.AdInfo doInBackground(Void... params) {
            return fetchAdInfo(params);
        }

        @Override
        protected void onPostExecute(CompatUtils.AdInfo info) {
            deliverAdInfo(info);
        }

        protected CompatUtils.AdInfo fetchAdInfo(Void... params) {
            return CompatUtils.getIDFA(context);
        }

        protected void deliverAdInfo(CompatUtils.AdInfo adInfo) {
            super.onPostExecute(adInfo);

            // A null result is delivered as (null, false), which updateAdvertisingInfo stores as a
            // null ID with tracking not limited.
            if (adInfo != null) {
                callback.onAdvertisingIdLoaded(adInfo.getId(), adInfo.isLimited());
            } else {
                callback.onAdvertisingIdLoaded(null, false);
            }
        }
    }
}

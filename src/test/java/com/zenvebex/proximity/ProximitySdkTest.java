/*
 * Tests the SDK's start, configuration, traces upload, cleanup, a failed configuration and the
 * location-denied path; it also holds the static helpers AdvTest and PlacesTest import.
 * relaunchWithZenveBex clears every Factory singleton, sets permissions and the ads provider, and
 * reruns the application's onCreate; configure then runs the configuration job. The other helpers
 * drive location, beacons and jobs, read the SDK's traces database, and filter the shared server's
 * records by this installation's id. stopSdk runs after each test and refreshes the managers
 * against an empty configuration. installedFlags links beaconInRange to beaconOutOfRange.
 */
package com.zenvebex.proximity;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;

import com.zenvebex.proximity.manager.Factory;
import com.zenvebex.proximity.manager.StorageManager;
import com.zenvebex.proximity.model.RemoteObject;
import com.zenvebex.proximity.receiver.GeofenceReceiver;
import com.zenvebex.proximity.scheduler.job.ConfigurationJob;
import com.zenvebex.proximity.scheduler.job.DatabaseCleanupJob;
import com.zenvebex.proximity.scheduler.job.TracesJob;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconIntentProcessor;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.service.BeaconService;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import localserver.ProximityServer;
import testsupport.AppTestRunner;
import water.maken.AppTest;
import water.maken.EmozioniApplication;
import water.maken.emozioni.EmozioniInApneaActivity;
import water.maken.tools.ads.AdsProvider;
import water.maken.tools.ads.EAdsProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SDK's start, its configuration, traces upload and cleanup; the helpers its other tests share. */
@RunWith(AppTestRunner.class)
public class ProximitySdkTest {

    /**
     * One local server for all tests, so its records mix installations and are read through
     * mine().
     */
    static final ProximityServer SERVER = AppTestRunner.PROXIMITY_SERVER;

    /**
     * The application's flags saved by beaconInRange before it adds FLAG_DEBUGGABLE; meaningful
     * only after that call.
     */
    private static int installedFlags;

    @After
    public void tearDown() {
        stopSdk();
    }

    @Test
    public void initFetchesTheConfigurationStoresItAndSchedulesTheJobs() {
        Application app = relaunchWithZenveBex(true);
        // ids() builds a sorted set, so the comparison ignores scheduling order; before
        // configuration only these two jobs are pending.
        assertEquals(ids(182734747, 182734751), pendingJobIds(app));

        configure(app);
        // Waiting for five first avoids comparing a set that is still filling.
        AppTest.waitUntil(() -> pendingJobIds(app).size() == 5);
        assertEquals(ids(182734747, 182734748, 182734749, 182734750, 182734751), pendingJobIds(app));
        // a relaunched SDK reads the stored configuration back
        Factory.setStorageManager(null);
        StorageManager storage = Factory.getStorageManager(app);
        assertTrue(storage.getConfigurations().isAdvertisingEnabled());
        assertEquals(SERVER.configurationEndpoint(), storage.getEndpoints().getPads());
        assertEquals(SERVER.baseUrl() + "/optout", storage.getEndpoints().getOptout());
    }

    @Test
    public void tracesJobUploadsTheQueuedTracesAndRemovesThem() {
        Application app = relaunchWithZenveBex(true);
        Robolectric.buildActivity(EmozioniInApneaActivity.class).setup();
        configure(app); // the first configuration with the app in the foreground opens a session
        AppTest.waitUntil(() -> queuedTraces(app).contains("session_start"));
        long queuedAt;
        // Reads the stored time of the session_start row straight from the SDK's database; it is
        // in milliseconds, as the division below shows.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("proximity-traces.sql").getPath(), null, 0);
             Cursor c = db.rawQuery("SELECT ts FROM traces WHERE trace LIKE '%session_start%'", null)) {
            c.moveToFirst();
            queuedAt = c.getLong(0);
        }

        runJob(app, TracesJob.class);
        AppTest.waitUntil(() -> !mine(SERVER.traces()).isEmpty() && queuedTraces(app).isEmpty());
        Map<String, Object> trace = mine(SERVER.traces()).get(0);
        assertEquals("session_start", trace.get("type"));
        assertEquals("water.maken.emozioni", trace.get("appId"));
        assertEquals(ProximitySDK.getInstance().getSessionId(), trace.get("sessionId"));
        // The server gets seconds: a queuedAt of 5123 ms is compared as 5.123 s, and the delta of
        // 2 s absorbs whole-second rounding.
        assertEquals(queuedAt / 1000d, ((Number) trace.get("ts")).doubleValue(), 2); // in seconds, to the second
    }

    @Test
    public void cleanupJobRemovesOldRows() {
        Application app = relaunchWithZenveBex(true);
        Robolectric.buildActivity(EmozioniInApneaActivity.class).setup();
        configure(app);
        locate(41.90, 12.49); // far from every place: a location trace only
        AppTest.waitUntil(() -> queuedTraces(app).equals(Arrays.asList("session_start", "location")));
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("proximity-traces.sql").getPath(), null, 0)) {
            // 172800000 = 2 × 24 × 60 × 60 × 1000 ms; only the session_start row is moved back,
            // the location row stays recent.
            db.execSQL("UPDATE traces SET ts = ts - 172800000 WHERE trace LIKE '%session_start%'"); // two days ago
        }

        runJob(app, DatabaseCleanupJob.class);
        // Only the backdated row goes, which shows cleanup is by age.
        AppTest.waitUntil(() -> queuedTraces(app).equals(Collections.singletonList("location")));
    }

    @Test
    public void aFailedConfigurationRequestIsReportedAsFailed() {
        relaunchWithZenveBex(true);
        // Kept to be restored in finally, as later tests read the same system property.
        String server = System.getProperty("zenvebex.server");
        System.setProperty("zenvebex.server", SERVER.baseUrl() + "/missing/"); // answers 404
        try {
            // An array lets the lambda store the result; null means the callback has not run yet,
            // so the wait polls until it does.
            Boolean[] updated = new Boolean[1];
            ProximitySDK.getInstance().updateConfiguration(success -> updated[0] = success);
            AppTest.waitUntil(() -> updated[0] != null);
            assertEquals(false, updated[0]);
        } finally {
            System.setProperty("zenvebex.server", server);
        }
    }

    @Test
    public void withLocationDeniedNoLocationWorkStarts() {
        Application app = relaunchWithZenveBex(false);
        configure(app);

        assertEquals(ids(182734747, 182734748, 182734751), pendingJobIds(app)); // no Wi-Fi scans, no place checks
        assertTrue(shadowOf(locationManager()).getLocationUpdatePendingIntents().isEmpty());
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so null means the
        // geofence broadcast intent was never created.
        assertNull("geofences registered", PendingIntent.getBroadcast(app, 0, new Intent(app, GeofenceReceiver.class)
                .setAction("com.zenvebex.proximity.receiver.GeofenceReceiver.GEOFENCE_EVENT"), PendingIntent.FLAG_NO_CREATE));
    }

    // ---- shared by the SDK's tests ----

    /**
     * Saves ZenveBex as the ads provider the way AdsProviderChoiceDialog does and relaunches the
     * app (a new process: the SDK's managers are made anew), with coarse location allowed as that
     * dialog asks, or denied.
     */
    static Application relaunchWithZenveBex(boolean allowLocation) {
        Application app = RuntimeEnvironment.getApplication();
        // Each Factory singleton is cleared so the onCreate below builds fresh managers as a new
        // process would; one left set would keep the previous test's state.
        Factory.setSharedPreferences(null);
        Factory.setStorageManager(null);
        Factory.setLifecycleManager(null);
        Factory.setTracesManager(null);
        Factory.setAdvManager(null);
        Factory.setPlacesManager(null);
        Factory.setGeofenceManager(null);
        Factory.setWifinetworkManager(null);
        Factory.setBeaconsManager(null);
        Factory.setBeaconareaManager(null);
        if (allowLocation) {
            // Only coarse location is granted; fine location stays ungranted.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        } else {
            shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        }
        // locate() reports fixes from the network provider, which must be enabled for them to be
        // delivered.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        AdsProvider.getInstance().setProvider(EAdsProvider.ZenveBex);
        ((EmozioniApplication) app).onCreate();
        // Returns only once init has scheduled this first job, so callers see a started SDK.
        AppTest.waitUntil(() -> pendingJobIds(app).contains(182734747));
        return app;
    }

    /** The system runs the configuration job; waits until the configuration is in place. */
    static void configure(Application app) {
        runJob(app, ConfigurationJob.class);
        // isEnabled turns true once the fetched configuration is stored.
        AppTest.waitUntil(() -> Factory.getStorageManager(app).getConfigurations().isEnabled());
    }

    /** The system runs the SDK's scheduled job of that class. */
    static void runJob(Application app, Class<? extends JobService> jobClass) {
        // Calls onStartJob directly on a freshly created service, with no JobParameters.
        scheduledJob(app, jobClass).onStartJob(null);
    }

    /** The system creates the service of the SDK's scheduled job of that class, to start it. */
    static JobService scheduledJob(Application app, Class<? extends JobService> jobClass) {
        // Fails with the class name when the SDK has not scheduled that service, so a test cannot
        // run work the SDK would not start itself.
        assertTrue(jobClass.getSimpleName() + " not scheduled", jobScheduler(app).getAllPendingJobs().stream()
                .anyMatch(job -> job.getService().getClassName().equals(jobClass.getName())));
        // A new service instance on each call; earlier instances are not reused.
        return Robolectric.buildService(jobClass).create().get();
    }

    /** The device's location provider reports a fix. */
    static void locate(double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(20);
        // The fix is timestamped now, with an accuracy of 20 m.
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).simulateLocation(location);
    }

    /**
     * A Bluetooth LE device with this iBeacon of the dive shop (major 100) in range, through
     * AltBeacon's BeaconSimulator and its BeaconService.
     */
    static void beaconInRange(Application app, int minor) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        installedFlags = app.getApplicationInfo().flags;
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE; // AltBeacon plays simulations only then
        // Scans then run in the BeaconService bound below rather than in scheduled jobs.
        BeaconManager.getInstanceForApplication(app).setEnableScheduledScanJobs(false);
        BeaconService service = Robolectric.buildService(BeaconService.class).create().get();
        // A bind to BeaconService now returns this instance's binder, since the shadow application
        // starts no service by itself.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BeaconService.class),
                service.onBind(new Intent(app, BeaconService.class)));
        // Every simulated scan returns one beacon with this id1, major 100 and the given minor; an
        // RSSI one dB below its transmit power makes it read as very close.
        BeaconManager.setBeaconSimulator(() -> Collections.singletonList(new Beacon.Builder()
                .setId1("3f1b6c2e-8a4d-4e7b-9c21-5d0e7a9b4c11").setId2("100").setId3(String.valueOf(minor))
                .setRssi(-60).setTxPower(-59).build()));
    }

    /**
     * The simulated beacon goes. AltBeacon's simulation also cleared the application's flags
     * (flags &= FLAG_DEBUGGABLE in its ScanHelper), so that no activity of the app resolved: they are restored.
     */
    static void beaconOutOfRange(Application app) {
        BeaconManager.setBeaconSimulator(null);
        // Puts back the flags saved by beaconInRange.
        app.getApplicationInfo().flags = installedFlags;
    }

    /** Waits as AppTest.waitUntil, running the ranging results AltBeacon hands to BeaconIntentProcessor. */
    static void waitWithBeacons(Application app, BooleanSupplier condition) {
        AppTest.waitUntil(() -> {
            // Drains every started service; only BeaconIntentProcessor intents are run, the rest
            // are dropped.
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                if (i.getComponent().getClassName().equals(BeaconIntentProcessor.class.getName())) {
                    // Runs the processor on that intent so the ranging result reaches the SDK
                    // before the condition is checked.
                    Robolectric.buildIntentService(BeaconIntentProcessor.class, i).startCommand(0, 1);
                }
            }
            return condition.getAsBoolean();
        });
    }

    /** The types of the traces waiting in the SDK's database, oldest first. */
    static List<String> queuedTraces(Application app) {
        return queuedTraceObjects(app).stream().map(trace -> trace.optString("type")).collect(Collectors.toList());
    }

    /** The traces waiting in the SDK's database, oldest first. */
    static List<JSONObject> queuedTraceObjects(Application app) {
        List<JSONObject> traces = new ArrayList<>();
        // No database file yet means nothing is queued, and returning here keeps the check from
        // creating the file.
        if (!app.getDatabasePath("proximity-traces.sql").exists()) {
            return traces;
        }
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("proximity-traces.sql").getPath(), null, 0);
             Cursor c = db.rawQuery("SELECT trace FROM traces ORDER BY ts, _id", null)) {
            while (c.moveToNext()) {
                traces.add(new JSONObject(c.getString(0)));
            }
        } catch (android.database.sqlite.SQLiteException e) {
            // A locked database gives a single trace typed "(busy)", so conditions like isEmpty or
            // an exact list fail and the wait polls again.
            return Collections.singletonList(new JSONObject(Collections.singletonMap("type", "(busy)"))); // the waits go on
        } catch (org.json.JSONException e) {
            // A row that is not valid JSON fails the test.
            throw new AssertionError(e);
        }
        return traces;
    }

    /** The queued trace of that type, or null. */
    static JSONObject queuedTrace(Application app, String type) {
        // The oldest queued trace of that type, since queuedTraceObjects is ordered by time.
        return queuedTraceObjects(app).stream().filter(trace -> type.equals(trace.optString("type"))).findFirst().orElse(null);
    }

    /** What the server received (traces, adv requests) from this installation. */
    static List<Map<String, Object>> mine(List<Map<String, Object>> received) {
        String udid = ProximitySDK.getInstance().getInstallationId();
        // Keeps the records whose udid is this installation's id, dropping what other tests sent
        // to the shared server.
        return received.stream().filter(r -> udid.equals(r.get("udid"))).collect(Collectors.toList());
    }

    static TreeSet<Integer> pendingJobIds(Application app) {
        // A TreeSet gives sorted, unique ids for set comparisons.
        return jobScheduler(app).getAllPendingJobs().stream().map(JobInfo::getId).collect(Collectors.toCollection(TreeSet::new));
    }

    static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The SDK stops its work (an empty configuration) and the app goes back to AdMob. */
    static void stopSdk() {
        // Resets the provider and simulator first, even when the SDK never started.
        AdsProvider.getInstance().setProvider(EAdsProvider.AdMob);
        BeaconManager.setBeaconSimulator(null);
        Context app = ProximitySDK.getApplicationContext();
        // Null when the SDK has no application context, so there is nothing to stop.
        if (app == null) {
            return;
        }
        try {
            // An object with empty configurations and endpoints replaces the stored configuration.
            Factory.getStorageManager(app).parseAppManagerData(new RemoteObject(new JSONObject("{\"configurations\":{},\"endpoints\":{}}")));
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
        // Each manager is refreshed after the empty configuration is stored, so it picks up that
        // configuration.
        Factory.getAdvManager(app).refresh();
        Factory.getTracesManager(app).refresh();
        Factory.getPlacesManager(app).refresh();
        Factory.getGeofenceManager(app).refresh();
        Factory.getWifiManager(app).refresh();
        Factory.getBeaconsManager(app).refresh();
        Factory.getBeaconareaManager(app).refresh();
    }

    private static JobScheduler jobScheduler(Application app) {
        return (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    private static TreeSet<Integer> ids(Integer... ids) {
        return new TreeSet<>(Arrays.asList(ids));
    }
}

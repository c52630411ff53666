/*
 * Checks the three signals that make the SDK place the device near or in the dive shop: a location
 * fix inside a geofence, a ranged beacon of the place, and a known Wi-Fi network in scan results.
 * Each test relaunches the app through ProximitySdkTest, runs the configuration and feeds one
 * signal. It then reads what reached the local server as adv requests, and which traces were
 * queued with which source. events() reduces the requests to type/enter/place strings, so the
 * checks ignore order and duplicates.
 */
package com.zenvebex.proximity;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.zenvebex.proximity.manager.Factory;
import com.zenvebex.proximity.scheduler.job.WifiScanJob;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import testsupport.AppTestRunner;
import water.maken.AppTest;
import water.maken.emozioni.EmozioniInApneaActivity;

import static com.zenvebex.proximity.ProximitySdkTest.SERVER;
import static com.zenvebex.proximity.ProximitySdkTest.beaconInRange;
import static com.zenvebex.proximity.ProximitySdkTest.configure;
import static com.zenvebex.proximity.ProximitySdkTest.locate;
import static com.zenvebex.proximity.ProximitySdkTest.locationManager;
import static com.zenvebex.proximity.ProximitySdkTest.mine;
import static com.zenvebex.proximity.ProximitySdkTest.queuedTrace;
import static com.zenvebex.proximity.ProximitySdkTest.queuedTraces;
import static com.zenvebex.proximity.ProximitySdkTest.relaunchWithZenveBex;
import static com.zenvebex.proximity.ProximitySdkTest.runJob;
import static com.zenvebex.proximity.ProximitySdkTest.waitWithBeacons;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Location, geofences, beacons and Wi-Fi networks bring the device near and into the dive shop. */
@RunWith(AppTestRunner.class)
public class PlacesTest {

    private static final String PLACE = "place-portofino-divers";

    @After
    public void tearDown() {
        ProximitySdkTest.stopSdk();
    }

    @Test
    public void aLocationInsideTheGeofenceIsNearAndInThePlace() {
        Application app = relaunchWithZenveBex(true);
        configure(app);
        // With location granted, configuration registers exactly one PendingIntent for updates;
        // locate() later reaches the SDK through it.
        assertEquals(1, shadowOf(locationManager()).getLocationUpdatePendingIntents().size());

        locate(44.30332, 9.20962); // at the harbour, a few metres from the geofence's centre
        // A fix inside the geofence yields exactly two requests from this installation, near and
        // in, whose set is checked next.
        AppTest.waitUntil(() -> mine(SERVER.advRequests()).size() == 2);
        assertEquals(new HashSet<>(Arrays.asList("nearplace/true/" + PLACE, "inplace/true/" + PLACE)), events(mine(SERVER.advRequests())));
        AppTest.waitUntil(() -> queuedTraces(app).containsAll(Arrays.asList("location", "near_place", "in_place")));
        // near_place names the geofence, and in_place gives geofence as its source with the same
        // id.
        assertEquals("geo-portofino-harbour", queuedTrace(app, "near_place").optString("geofenceId"));
        assertSource(queuedTrace(app, "in_place"), "geofence", "geo-portofino-harbour");
    }

    @Test
    public void aBeaconOfThePlaceEntersIt() {
        Application app = relaunchWithZenveBex(true);
        beaconInRange(app, 1);
        Robolectric.buildActivity(EmozioniInApneaActivity.class).setup(); // ranged every 6 s in the foreground
        configure(app);
        locate(44.3123, 9.2096); // 1 km from the harbour: the places around are fetched, none is entered

        // Only the beacon enters the place, so an in-place request must come and, checked next, no
        // near-place one.
        waitWithBeacons(app, () -> events(mine(SERVER.advRequests())).contains("inplace/true/" + PLACE));
        assertFalse(events(mine(SERVER.advRequests())).contains("nearplace/true/" + PLACE));
        AppTest.waitUntil(() -> queuedTrace(app, "in_place") != null);
        assertSource(queuedTrace(app, "in_place"), "beacon", "beacon-shop-counter");
    }

    @Test
    public void aKnownWifiNetworkInTheScanResultsEntersThePlace() {
        Application app = relaunchWithZenveBex(true);
        configure(app);
        locate(44.3123, 9.2096); // 1 km from the harbour
        // The places must be stored before the scan, or the network could not be matched to any
        // place.
        AppTest.waitUntil(() -> !Factory.getStorageManager(app).getPlaces().isEmpty());

        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        ScanResult shop = new ScanResult();
        shop.SSID = "DiveShop-Guest";
        shop.BSSID = "02:1a:11:f0:5c:01";
        // The shadow WifiManager returns this single network as the scan results.
        shadowOf(wifi).setScanResults(Collections.singletonList(shop));
        runJob(app, WifiScanJob.class);
        // Running the job alone does not hand results to the SDK here; this is the broadcast the
        // system sends when a scan ends.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)); // the system, when the scan ends

        AppTest.waitUntil(() -> events(mine(SERVER.advRequests())).contains("inplace/true/" + PLACE));
        AppTest.waitUntil(() -> queuedTrace(app, "in_place") != null);
        // The source id is the network's entry in the SDK, not its SSID or BSSID.
        assertSource(queuedTrace(app, "in_place"), "wifinetwork", "wifi-shop-guest");
    }

    private static Set<String> events(List<Map<String, Object>> advRequests) {
        Set<String> events = new HashSet<>();
        for (Map<String, Object> request : advRequests) {
            // A request with type nearplace, enter true and placeId place-portofino-divers gives
            // "nearplace/true/place-portofino-divers"; a missing key reads as "null".
            events.add(request.get("type") + "/" + request.get("enter") + "/" + request.get("placeId"));
        }
        return events;
    }

    private static void assertSource(JSONObject inPlace, String source, String sourceId) {
        // optString and optBoolean give "" and false when a key is absent, so a missing field
        // fails these checks.
        assertEquals(PLACE, inPlace.optString("placeId"));
        assertEquals(true, inPlace.optBoolean("enter"));
        assertEquals(source, inPlace.optString("source"));
        assertEquals(sourceId, inPlace.optString("sourceId"));
    }
}

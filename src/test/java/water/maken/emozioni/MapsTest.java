/*
 * Exercises the map screens against the test server. Each test registers fresh users over HTTP and
 * drives the activities through Robolectric. It then checks every position change three ways: the
 * markers on the GoogleMap, the user saved in shared settings, and what getUser.php returns.
 * Position changes go through SetPositionActivity, which choosePosition drives and whose result it
 * hands back to the calling screen itself. The map's click and long-click listeners are read from
 * private fields by reflection and called directly in place of taps on the map.
 */
package water.maken.emozioni;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ToggleButton;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import testsupport.AppTestRunner;
import water.maken.AppTest;
import water.maken.model.Token;
import water.maken.model.User;
import water.maken.model.data.GeoLoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class MapsTest {

    /** A marker for every other user with a position; setting mine from here adds my green marker and distances. */
    @Test
    public void allUsersMapShowsOthersAndTakesMyPosition() throws Exception {
        // The id lets the loop below skip this user, whose own marker is counted only after a
        // position is set.
        int me = newUser(); // no position yet
        EmozioniInApneaActivity main = Robolectric.buildActivity(EmozioniInApneaActivity.class).setup().get();
        main.onBottomBarItemClick(main.findViewById(R.id.bb_all_users_map));
        AllUsersMap all = AppTest.startNext(AllUsersMap.class);
        GoogleMap map = map(all);
        View edit = all.findViewById(R.id.btn_edit_add_my_position);
        AppTest.waitUntil(() -> edit.getVisibility() == View.VISIBLE);
        // The server's list is the expected set: every other user in it must have a marker at
        // exactly its coordinates, within 1e-9. At least one such user must exist, or the loop
        // would prove nothing.
        JSONArray positions = new JSONArray(get("all_users_position.php"));
        int others = 0;
        for (int i = 0; i < positions.length(); i++) {
            JSONObject u = positions.getJSONObject(i);
            if (u.getInt("IdUser") == me) continue;
            others++;
            Marker m = marker(map, u.getString("Username"));
            assertEquals(u.getDouble("Lat"), m.getPosition().latitude, 1e-9);
            assertEquals(u.getDouble("Lng"), m.getPosition().longitude, 1e-9);
        }
        assertTrue(others > 0);

        // tapping mario's marker offers his profile
        GoogleMap.OnMarkerClickListener tap = ReflectionHelpers.getField(map, "markerClickListener");
        tap.onMarkerClick(marker(map, "mario"));
        View panel = all.findViewById(R.id.layout_view_user);
        assertEquals(View.VISIBLE, panel.getVisibility());
        panel.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.but_ok_view_profile).performClick();
        // The seeded mario is expected to have id 1, so the profile screen must receive idUser 1;
        // -1 is the default when the extra is missing.
        assertEquals(1, AppTest.startNext(ViewUserActivity.class).getIntent().getIntExtra("idUser", -1));

        // Setting 43.7, 10.4 from here must show in three places: the marker titled with the "you"
        // string, the server record and the locally saved user.
        edit.performClick();
        choosePosition(all, new LatLng(43.7, 10.4));
        assertPosition(43.7, 10.4, marker(map, all.getString(R.string.you)).getPosition());
        assertPosition(43.7, 10.4, position(me));
        assertPosition(43.7, 10.4, User.LoadUserInSharedSettings().getGeoLoc());
        // Exactly one more marker than the others, the new user's own. Other users' snippets now
        // start with the distance text and a space.
        assertEquals(others + 1, map.getMarkers().size());
        assertTrue(marker(map, "mario").getSnippet().startsWith(all.getString(R.string.distance_from_you) + " "));

        // a refused update (the session is gone) shows the server's error and changes nothing
        String session = Token.getToken();
        // A random token makes the server refuse the update. The finally block puts the real token
        // back, so the checks below and later tests still run logged in.
        Token.saveToken(UUID.randomUUID().toString());
        try {
            edit.performClick();
            choosePosition(all, new LatLng(40.0, 9.0));
            // The expected text is the server's error message, shown as the server sends it.
            AppTest.waitUntil(() -> AppTest.texts(all.getWindow().getDecorView()).contains("Devi accedere per salvare la posizione."));
        } finally {
            Token.saveToken(session);
        }
        // After the refusal, both the server and the local copy still hold the first position.
        assertPosition(43.7, 10.4, position(me));
        assertPosition(43.7, 10.4, User.LoadUserInSharedSettings().getGeoLoc());
    }

    /** On my own full-screen map, set my position, change it, then delete it. */
    @Test
    public void setChangeAndDeleteMyPosition() throws Exception {
        int me = newUser();
        String name = User.LoadUserInSharedSettings().getUsername();
        MapFullScreenActivity mine = Robolectric.buildActivity(MapFullScreenActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MapFullScreenActivity.class).putExtra("userId", me)).setup().get();
        GoogleMap map = map(mine);
        View edit = mine.findViewById(R.id.btn_edit_add_my_position);
        // Two spots in turn show that a second save replaces the first one.
        double[][] spots = {{43.7, 10.4}, {38.1157, 13.3615}};
        for (double[] at : spots) {
            edit.performClick();
            choosePosition(mine, new LatLng(at[0], at[1]));
            // The wait checks the latitude and not just the marker, because after the first round
            // a marker with the same title already exists at the old spot.
            AppTest.waitUntil(() -> hasMarker(map, name) && marker(map, name).getPosition().latitude == at[0]);
            assertPosition(at[0], at[1], marker(map, name).getPosition());
            assertPosition(at[0], at[1], User.LoadUserInSharedSettings().getGeoLoc());
            assertPosition(at[0], at[1], position(me));
        }

        edit.performClick();
        // null makes choosePosition press Remove and then Exit instead of saving.
        choosePosition(mine, null);
        // After deletion my own map has no marker at all, and the position is gone both locally
        // and on the server.
        AppTest.waitUntil(() -> map.getMarkers().isEmpty());
        assertNull(User.LoadUserInSharedSettings().getGeoLoc());
        assertNull(position(me));
    }

    /** Another user's map while I have a position: my toggle and my edit wait for that user, who may never load or have none. */
    @Test
    public void anotherUsersMapNotLoadedOrWithoutAPosition() throws Exception {
        int gone = newUser();
        get("delete_user.php?token=" + Token.getToken()); // an account deleted since its map was opened: it never loads
        int other = newUser(); // no position
        String otherName = User.LoadUserInSharedSettings().getUsername();
        // The third user is the viewer. Its position is set straight on the server, then it logs
        // in again.
        newUser();
        String name = User.LoadUserInSharedSettings().getUsername();
        get("update_user_position.php?token=" + Token.getToken() + "&lat=43.7&lon=10.4");
        AppTest.logIn(name, name);

        MapFullScreenActivity notLoaded = Robolectric.buildActivity(MapFullScreenActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MapFullScreenActivity.class).putExtra("userId", gone)).setup().get();
        // With the viewed user never loaded, the my-position toggle is still visible, but pressing
        // it leaves it unchecked.
        ToggleButton toggle = notLoaded.findViewById(R.id.btn_my_position);
        assertEquals(View.VISIBLE, toggle.getVisibility());
        toggle.performClick();
        assertFalse(toggle.isChecked());
        // Editing my own position still works from a map whose user never loaded. It ends with the
        // update-ok text and the new position saved locally.
        notLoaded.findViewById(R.id.btn_edit_add_my_position).performClick();
        choosePosition(notLoaded, new LatLng(38.1157, 13.3615));
        AppTest.waitUntil(() -> AppTest.texts(notLoaded.getWindow().getDecorView()).contains(notLoaded.getString(R.string.ok_update_user)));
        assertPosition(38.1157, 13.3615, User.LoadUserInSharedSettings().getGeoLoc());

        MapFullScreenActivity noPosition = Robolectric.buildActivity(MapFullScreenActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MapFullScreenActivity.class).putExtra("userId", other)).setup().get();
        // A title naming the other user shows that user did load. Only then is the map awaited and
        // the toggle tried, and it again stays off because that user has no position.
        AppTest.waitUntil(() -> String.valueOf(noPosition.getTitle()).contains(otherName));
        map(noPosition);
        ToggleButton toggle2 = noPosition.findViewById(R.id.btn_my_position);
        toggle2.performClick();
        assertFalse(toggle2.isChecked());
    }

    // ---- helpers ----

    /**
     * The position picker the caller started: a long-press at the point and Save, or (null) Delete
     * and Exit; its result goes back to the caller.
     */
    private static void choosePosition(Activity caller, LatLng at) {
        SetPositionActivity pick = AppTest.startNext(SetPositionActivity.class);
        GoogleMap map = map(pick);
        // The long-click listener is only read once it is set, so the picker's map must be ready
        // before a point can be chosen.
        AppTest.waitUntil(() -> ReflectionHelpers.getField(map, "mapLongClickListener") != null);
        if (at != null) {
            GoogleMap.OnMapLongClickListener longPress = ReflectionHelpers.getField(map, "mapLongClickListener");
            longPress.onMapLongClick(at);
            // Save must be visible after the long press, which confirms the press was registered.
            assertEquals(View.VISIBLE, pick.findViewById(R.id.save_position).getVisibility());
            pick.findViewById(R.id.save_position).performClick();
        } else {
            assertEquals(View.VISIBLE, pick.findViewById(R.id.remove_position).getVisibility());
            pick.findViewById(R.id.remove_position).performClick();
            pick.findViewById(R.id.exit).performClick();
        }
        // The picker must already be finishing. Its result code and intent are then delivered to
        // the caller through the caller's shadow.
        assertTrue(pick.isFinishing());
        shadowOf(caller).receiveResult(pick.getIntent(), shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
    }

    /** A confirmed user of the test's own, without a position, logged in through the login screen; its id. */
    private static int newUser() throws Exception {
        // The random suffix gives a unique name that also serves as password, e-mail local part
        // and multipart boundary. Each part delimiter is that boundary prefixed with two dashes,
        // as multipart/form-data requires.
        String name = "maps" + UUID.randomUUID().toString().substring(0, 8), b = "--" + name;
        StringBuilder form = new StringBuilder();
        for (String[] kv : new String[][]{{"username", name}, {"password", name}, {"email", name + "@example.com"}, {"validator", "false"}})
            form.append(b).append("\r\nContent-Disposition: form-data; name=\"").append(kv[0]).append("\"\r\n\r\n").append(kv[1]).append("\r\n");
        // The file part uploadedfile carries the bytes of the word "picture" as a.png. The closing
        // delimiter ends with two more dashes.
        form.append(b).append("\r\nContent-Disposition: form-data; name=\"uploadedfile\"; filename=\"a.png\"\r\n\r\npicture\r\n").append(b).append("--\r\n");
        HttpURLConnection post = (HttpURLConnection) new URL(AppTestRunner.APP_SERVER.baseUrl() + "register_user.php").openConnection();
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + name);
        post.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
        // Reading the response completes the request. The JSON holds the new id under user.Id and
        // the confirmation code, which goes straight to confirm_user.php.
        JSONObject registered = new JSONObject(new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        int id = registered.getJSONObject("user").getInt("Id");
        get("confirm_user.php?id_user=" + id + "&confirm_code=" + registered.getString("confermation_code"));
        // The tests then read this user back through User.LoadUserInSharedSettings.
        AppTest.logIn(name, name);
        return id;
    }

    /** The position the server holds for the user, or null. */
    private static GeoLoc position(int idUser) {
        try {
            JSONObject user = new JSONObject(get("getUser.php?id_user=" + idUser)).getJSONObject("user");
            // A record without GeoPos means no position and yields null. Any network or parse
            // failure becomes an AssertionError, so the test fails at the point of the check.
            return user.has("GeoPos") ? new GeoLoc(user.getJSONObject("GeoPos")) : null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Fetches a page relative to the test server's base URL and returns its body as UTF-8 text;
     * try-with-resources closes the stream.
     */
    private static String get(String page) throws Exception {
        try (InputStream in = new URL(AppTestRunner.APP_SERVER.baseUrl() + page).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static GoogleMap map(android.support.v4.app.FragmentActivity activity) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        AppTest.waitUntil(() -> map[0] != null);
        return map[0];
    }

    private static boolean hasMarker(GoogleMap map, String title) {
        for (Marker m : map.getMarkers()) if (title.equals(m.getTitle())) return true;
        return false;
    }

    private static Marker marker(GoogleMap map, String title) {
        // Waits until a marker with this title exists, then returns the first such marker. The
        // throw is reached only if it disappears between the wait and the loop.
        AppTest.waitUntil(() -> hasMarker(map, title));
        for (Marker m : map.getMarkers()) if (title.equals(m.getTitle())) return m;
        throw new AssertionError(title);
    }

    private static void assertPosition(double lat, double lon, GeoLoc at) {
        // A null position fails here, so a missing saved position shows as an assertion failure
        // rather than a NullPointerException.
        assertNotNull(at);
        assertPosition(lat, lon, new LatLng(at.getLatitude(), at.getLongitude()));
    }

    private static void assertPosition(double lat, double lon, LatLng at) {
        // Latitude and longitude must each match within 1e-9 degrees.
        assertEquals(lat, at.latitude, 1e-9);
        assertEquals(lon, at.longitude, 1e-9);
    }
}

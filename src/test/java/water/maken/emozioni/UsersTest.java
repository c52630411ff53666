/*
 * Checks screens about other users against the app server: a post author's profile with its stats,
 * posts and map marker, a private message, the best-users ranking per period, and the latest
 * events on the logged-in user's posts. Screens are built directly with Robolectric or reached by
 * taps. Each test waits for the asynchronous load, then compares with JSON read from server pages
 * or with messages the server recorded. Helpers read server JSON, get the map object from the map
 * fragment, and collect text from the list rows currently laid out.
 */
package water.maken.emozioni;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import testsupport.AppTestRunner;
import water.maken.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class UsersTest {

    /** Post author → profile with the server's stats → their posts, and the full-screen map marker. */
    @Test
    public void profileShowsStatsPostsAndPosition() throws Exception {
        // Post 2 is written by the user with id 2, whose profile the author tap opens.
        AppTest.logIn("anna", "anna123");
        ViewPostActivity post = Robolectric.buildActivity(ViewPostActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ViewPostActivity.class).putExtra("id_post", 2)).setup().get();
        // The post's title appearing in the window marks the post as loaded before its author is
        // tapped.
        AppTest.waitUntil(() -> AppTest.texts(post.getWindow().getDecorView()).contains("Orata in tana"));
        // The author handler is called directly with the author view as its argument.
        post.viewPostAuthor(post.findViewById(R.id.tv_post_author));

        ViewUserActivity profile = AppTest.startNext(ViewUserActivity.class);
        // The map layout becoming visible marks the profile as loaded with a position.
        AppTest.waitUntil(() -> profile.findViewById(R.id.mapview_layout).getVisibility() == View.VISIBLE);
        JSONObject lucia = server("getUser.php?id_user=2").getJSONObject("user");
        JSONObject stats = lucia.getJSONObject("Stats");
        assertEquals("lucia", text(profile, R.id.tv_username));
        // Stats are compared as strings exactly as the server sends them.
        assertEquals(stats.getString("registration_date"), text(profile, R.id.user_stats_registration_date));
        assertEquals(stats.getString("posts"), text(profile, R.id.user_stats_posts));
        assertEquals(stats.getString("likes"), text(profile, R.id.user_stats_likes));
        assertEquals(stats.getString("comments"), text(profile, R.id.user_stats_comments));

        TextView allPosts = profile.findViewById(R.id.btn_view_all_user_post);
        // The button reads the my-posts label, a space, then the post count.
        assertEquals(profile.getString(R.string.my_posts) + " " + stats.getInt("posts"), allPosts.getText().toString());
        allPosts.performClick();
        UserPostActivity posts = AppTest.startNext(UserPostActivity.class);
        AppTest.waitUntil(() -> AppTest.texts(posts.getWindow().getDecorView()).contains("Orata in tana"));
        String shown = AppTest.texts(posts.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Vendo fucile arbalete 90"));
        // The list must hold only this user's posts, so a post by another seeded user must be
        // absent.
        assertFalse(shown, shown.contains("Spigola da 3 kg alla foce")); // mario's

        profile.findViewById(R.id.btn_map_fullsceen).performClick();
        MapFullScreenActivity full = AppTest.startNext(MapFullScreenActivity.class);
        GoogleMap map = map(full);
        // Markers are added after the map is ready, so the test waits for at least one.
        AppTest.waitUntil(() -> !map.getMarkers().isEmpty());
        Marker marker = map.getMarkers().get(0);
        assertEquals("lucia", marker.getTitle());
        // Coordinates must match the server's GeoPos to within 1e-9.
        assertEquals(lucia.getJSONObject("GeoPos").getDouble("Lat"), marker.getPosition().latitude, 1e-9);
        assertEquals(lucia.getJSONObject("GeoPos").getDouble("Lng"), marker.getPosition().longitude, 1e-9);
    }

    /** A blank message is refused with a toast; a real one is stored by the server and confirmed. */
    @Test
    public void privateMessageIsSentAndABlankOneRefused() {
        AppTest.logIn("mario", "mario123");
        ViewUserActivity profile = Robolectric.buildActivity(ViewUserActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ViewUserActivity.class).putExtra("idUser", 2)).setup().get();
        AppTest.waitUntil(() -> profile.findViewById(R.id.user_layout).getVisibility() == View.VISIBLE);
        profile.OnClickWriteMsg(profile.findViewById(R.id.btn_sned_msg));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The message dialog must be the app's own dialog class.
        assertTrue(dialog instanceof DialogMsgToUser);

        ((EditText) dialog.findViewById(R.id.et_write_msg_to_user)).setText("   ");
        dialog.findViewById(R.id.button_send_msg_ok).performClick();
        assertEquals(profile.getString(R.string.no_empty_msg), ShadowToast.getTextOfLatestToast());
        // The button row still showing means no send was started for the blank text.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.button_layout).getVisibility());

        // The random suffix makes this run's message unique, and its accented letter must reach
        // the server unchanged.
        String msg = "Ciao lucia, il fucile è ancora disponibile? " + UUID.randomUUID();
        ((EditText) dialog.findViewById(R.id.et_write_msg_to_user)).setText(msg);
        dialog.findViewById(R.id.button_send_msg_ok).performClick();
        AppTest.waitUntil(() -> !dialog.isShowing());
        AlertDialog sent = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(profile.getString(R.string.ok_msg_sent), shadowOf(sent).getTitle().toString());
        // The message this test sent is the last one the server recorded.
        Map<String, String> stored = lastOf(AppTestRunner.APP_SERVER.messages());
        assertEquals(msg, stored.get("msg"));
        assertEquals("mario", stored.get("from"));
        assertEquals("lucia", stored.get("to"));
    }

    /** Trophy → each period shows the server's ranking for it; "more" finds no further page. */
    @Test
    public void bestUsersRankingByPeriod() throws Exception {
        EmozioniInApneaActivity main = Robolectric.buildActivity(EmozioniInApneaActivity.class).setup().get();
        // The trophy tap goes through the bottom bar's click handler.
        main.onBottomBarItemClick(main.findViewById(R.id.bb_trophy));
        BestUserActivity best = AppTest.startNext(BestUserActivity.class);
        ListView list = best.findViewById(R.id.best_list);
        android.support.design.widget.TabLayout tabs = best.findViewById(R.id.tab_layout);
        // Tab positions 0, 1 and 2 match these periods in order.
        String[] periods = {"ever", "month", "week"};
        for (int tab = 0; tab < periods.length; tab++) {
            tabs.getTabAt(tab).select();
            JSONObject result = server("users_most_liked.php?offset=0&time=" + periods[tab]).getJSONObject("result");
            List<String> expected = usernames(result.getJSONArray("users"));
            // rows reads only the laid-out rows, so the first screenful of names must equal the
            // server's first page for that period.
            AppTest.waitUntil(() -> tabs.getVisibility() == View.VISIBLE && rows(list, R.id.user_username).equals(expected));
            // the points each row shows follow the rule the description states
            Matcher rule = Pattern.compile("vale (\\d+) punti ogni (\\d+) post").matcher(text(best, R.id.best_user_description));
            assertTrue(rule.find());
            for (String row : rows(list, R.id.user_posts)) {
                Matcher m = Pattern.compile("(\\d+) post inseriti \\((\\d+) punti bonus\\)").matcher(row);
                assertTrue(row, m.matches());
                // The bonus uses integer division: with a rule of 5 points per 10 posts, a row of
                // 23 posts must show 23 / 10 * 5 = 10 bonus points.
                assertEquals(row, Integer.parseInt(m.group(1)) / Integer.parseInt(rule.group(2)) * Integer.parseInt(rule.group(1)),
                        Integer.parseInt(m.group(2)));
            }
        }
        // The more button sits in the list's footer, so it is found through the list.
        View more = list.findViewById(R.id.more_post_button);
        more.performClick();
        // Both the button and the progress bar gone means the next page came back empty.
        AppTest.waitUntil(() -> more.getVisibility() == View.GONE && list.findViewById(R.id.more_progress_bar).getVisibility() == View.GONE);
        AppTest.waitUntil(() -> tabs.getVisibility() == View.VISIBLE);
        JSONObject week = server("users_most_liked.php?offset=0&time=week").getJSONObject("result");
        // The week tab is still selected, and its rows must be unchanged by the empty extra page.
        assertEquals(usernames(week.getJSONArray("users")), rows(list, R.id.user_username));
    }

    /** Menu "latest events" lists the server's events on my posts; a row opens its post. */
    @Test
    public void latestEventsOnMyPosts() throws Exception {
        AppTest.logIn("mario", "mario123");
        EmozioniInApneaActivity main = Robolectric.buildActivity(EmozioniInApneaActivity.class).setup().get();
        android.support.v7.widget.Toolbar bar = main.findViewById(R.id.my_toolbar);
        // The events item appears in the menu only after the toolbar menu is built.
        AppTest.waitUntil(() -> bar.getMenu().findItem(R.id.users_events) != null);
        assertTrue(bar.getMenu().findItem(R.id.users_events).isVisible()); // synced and enabled
        assertTrue(shadowOf(main).clickMenuItem(R.id.users_events));
        UserLastEvents events = AppTest.startNext(UserLastEvents.class);
        // Expected events are the first 10 from offset 0 for the user with id 1.
        JSONArray expected = server("get_last_event.php?id_user=1&from=0&offset=10").getJSONArray("events");
        ListView list = events.findViewById(R.id.history_list);
        // The adapter count is the events plus one footer row.
        AppTest.waitUntil(() -> list.getCount() == expected.length() + 1 && !rows(list, R.id.tv_content).isEmpty()); // + footer
        List<String> shown = rows(list, R.id.tv_content);
        for (int i = 0; i < shown.size(); i++) {
            JSONObject e = expected.getJSONObject(i);
            // The phrase depends on the event: a comment, a like when content is "1", otherwise a
            // dislike.
            String what = e.getString("event_type").equals("comment") ? " ha commentato il tuo post "
                    : e.getString("content").equals("1") ? " ha messo like al tuo post " : " ha messo dislike al tuo post ";
            assertTrue(shown.get(i), shown.get(i).startsWith(e.getString("username") + what + e.getString("titolo")));
        }
        // Tapping the first row must open the post of the first event.
        list.performItemClick(list.getChildAt(0), 0, 0);
        ViewPostActivity post = AppTest.startNext(ViewPostActivity.class);
        assertEquals(expected.getJSONObject(0).getInt("id_post"), post.getIntent().getIntExtra("id_post", -1));
    }

    // ---- helpers ----

    private static JSONObject server(String page) throws Exception {
        try (InputStream in = new URL(AppTestRunner.APP_SERVER.baseUrl() + page).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static GoogleMap map(android.support.v4.app.FragmentActivity activity) {
        // A one-slot array holds the map because the callback lambda cannot assign a local
        // variable.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // getMapAsync may deliver the map later, so the helper waits until the callback ran.
        AppTest.waitUntil(() -> map[0] != null);
        return map[0];
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The text of the view with this id in each row the list shows. */
    private static List<String> rows(ListView list, int id) {
        List<String> out = new ArrayList<>();
        // Only the rows currently laid out are read, not every adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(id);
            // Rows without the view, such as a footer, are skipped.
            if (t != null) out.add(t.getText().toString());
        }
        return out;
    }

    private static List<String> usernames(JSONArray users) throws Exception {
        List<String> out = new ArrayList<>();
        // Each ranking entry contributes its Username, in server order.
        for (int i = 0; i < users.length(); i++) out.add(users.getJSONObject(i).getString("Username"));
        return out;
    }

    private static <T> T lastOf(List<T> l) {
        // Throws if the list is empty, which fails the test.
        return l.get(l.size() - 1);
    }
}

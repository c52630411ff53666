/*
 * Exercises the main screen's start-up and browsing against the local server the app is pointed
 * at. It covers getting and keeping a device token, the retry snackbar when the token is refused
 * or the server cannot be reached, and the no-network result of the first-installation task. It
 * also covers the section tabs with paging and pull-to-refresh, an empty section, and search,
 * including after the screen is rebuilt. Expected post lists come straight from the server and are
 * compared by id, in order, with what the fragments hold. Every wait runs the main looper through
 * AppTest.waitUntil, with frames paused so they advance only with that clock.
 */
package water.maken.emozioni;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import localserver.AppServer;
import net_utils.maken.com.netutils.RestController;
import testsupport.AppTestRunner;
import water.maken.AppTest;
import water.maken.constats.Constats;
import water.maken.enums.EFirstInstallationResult;
import water.maken.enums.PostType;
import water.maken.enums.SectionType;
import water.maken.fragments.SectionFragment;
import water.maken.model.Post;
import water.maken.model.Token;
import water.maken.task.FirstInstallation;
import water.maken.tools.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start-up, the section tabs, search. */
@RunWith(AppTestRunner.class)
public class BrowseTest {

    /** Frames only as the clock moves: else a list's smooth scroll or a spinner keeps the looper busy at one instant. */
    @Before
    public void framesFollowTheClock() {
        ShadowChoreographer.setPaused(true);
    }

    @Test
    public void firstRunGetsATokenLaterRunSyncsTheAdsProviderAndTheMarqueeShows() throws Exception {
        // Clearing the token makes start-up ask the server for a new one.
        Token.invalidateToken();
        EmozioniInApneaActivity first = startMain();
        String token = Token.getToken();
        assertNotNull(token);
        // The server accepts the new token when listing posts.
        assertTrue(get("getLastPost.php?token=" + token).contains("\"access\":true"));
        String marquee = new JSONObject(get("get_text_marquee.php")).getString("marquee");
        // The marquee shows the server's HTML text rendered to plain text.
        assertEquals(Html.fromHtml(marquee).toString(), ((TextView) first.findViewById(R.id.marque_scrolling_text)).getText().toString());

        // A local value that the second start-up replaces with the server's user_choice. If that
        // sync never happens, the wait below fails by time-out.
        Settings.getIstance().setInt("userChoiceKey", 2);
        startMain();
        int serverChoice = new JSONObject(get("get_ads.php")).getInt("user_choice");
        AppTest.waitUntil(() -> Settings.getIstance().getInt("userChoiceKey", -1) == serverChoice);
        // A later start keeps the token saved by the first one.
        assertEquals(token, Token.getToken());
    }

    @Test
    public void refusedTokenOffersTheRetrySnackbar() {
        // With this device id, the token request ends in the communication error checked below.
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "refused-device");
        Token.invalidateToken();
        EmozioniInApneaActivity main = Robolectric.buildActivity(EmozioniInApneaActivity.class).setup().get();
        AppTest.answerPermissions(main, true);
        String refused = String.format(main.getString(R.string.missing_pesca_sub_server_communication), main.getString(R.string.app_name));
        View decor = main.getWindow().getDecorView();
        AppTest.waitUntil(() -> AppTest.texts(decor).contains(refused));
        assertNull(Token.getToken());

        // The device id is changed before the retry, so the snackbar action repeats the token
        // request with a different id.
        android.provider.Settings.Secure.putString(main.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "browse-test-device");
        decor.findViewById(android.support.design.R.id.snackbar_action).performClick();
        // A visible marquee marks a finished start-up, as in startMain.
        AppTest.waitUntil(() -> main.findViewById(R.id.marque_scrolling_text).getVisibility() == View.VISIBLE);
        assertNotNull(Token.getToken());
    }

    @Test
    public void unreachableTokenServerOffersTheRetrySnackbar() throws Exception {
        AppServer gone = AppServer.start(0);
        // Stopping the server at once leaves a base URL whose port has nothing listening, so
        // connections to it fail.
        gone.stop();
        Token.invalidateToken();
        EmozioniInApneaActivity main = Robolectric.buildActivity(EmozioniInApneaActivity.class).setup().get();
        // The finally block puts back the address AppTestRunner set, even when an assertion fails,
        // so the retry and later tests reach the working server.
        RestController.setRootUrl(gone.baseUrl());
        try {
            AppTest.answerPermissions(main, true);
            String failed = String.format(main.getString(R.string.missing_pesca_sub_server_communication), main.getString(R.string.app_name));
            AppTest.waitUntil(() -> AppTest.texts(main.getWindow().getDecorView()).contains(failed));
            assertNull(Token.getToken());
        } finally {
            RestController.setRootUrl(System.getProperty("emozioni.server"));
        }
        // The retry runs against the restored root and ends with a token.
        main.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_action).performClick();
        AppTest.waitUntil(() -> main.findViewById(R.id.marque_scrolling_text).getVisibility() == View.VISIBLE);
        assertNotNull(Token.getToken());
    }

    @Test
    public void noNetworkAtStartIsReportedOnce() {
        EmozioniInApneaActivity main = startMain();
        // With no active network, the task's connectivity check finds none.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        List<EFirstInstallationResult> reported = new ArrayList<>();
        // The task is run directly with a callback that records each result. The assertion
        // compares the whole list, so a second result already delivered would fail it.
        new FirstInstallation(main, main.getFragmentManager(), (ok, result) -> reported.add(result)).execute();
        AppTest.waitUntil(() -> !reported.isEmpty());
        assertEquals(Collections.singletonList(EFirstInstallationResult.NO_INTERNET), reported);
    }

    @Test
    public void sectionTabsListTheirPostsMoreLoadsTheNextPagePullReloads() throws Exception {
        EmozioniInApneaActivity main = startMain();
        // Both fragments come from the pager adapter by section type, without selecting their
        // tabs.
        SectionFragment ultimi = section(main, SectionType.ULTIMI), catture = section(main, SectionType.CATTURE);
        waitLoaded(ultimi);
        waitLoaded(catture);
        // Prefix of the server's post list for one section, where from is the offset of the page.
        String list = "getLastPost.php?token=" + Token.getToken() + "&section=";
        assertEquals(serverIds(list + "12&from=0"), ids(catture.getPostArrayList()));
        for (Post p : catture.getPostArrayList())
            assertEquals(PostType.CATTURE, p.getType());
        assertEquals(serverIds(list + "1&from=0"), ids(ultimi.getPostArrayList()));
        String newest = ultimi.getPostArrayList().get(0).getTitle();
        // The newest title must appear in the fragment's visible view tree, not only in its list.
        AppTest.waitUntil(() -> AppTest.texts(ultimi.getView()).contains(newest));

        List<Integer> twoPages = serverIds(list + "1&from=0");
        // The expected list after More is the first page followed by the page that starts at
        // offset 10.
        twoPages.addAll(serverIds(list + "1&from=10"));
        ultimi.getView().findViewById(R.id.more_post_button).performClick();
        // Waits for more than one slice of posts and for the small progress bar to be gone, so the
        // second page has been appended.
        AppTest.waitUntil(() -> ultimi.getPostArrayList().size() > Constats.POSTS_SLICE
                && ultimi.getView().findViewById(R.id.more_progress_bar).getVisibility() == View.GONE);
        assertEquals(twoPages, ids(ultimi.getPostArrayList()));

        View rows = ultimi.getView().findViewById(R.id.list_view); // the finger that pulls first stops the list's scroll
        rows.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 5, 5, 0));
        // onRefresh is called directly, as the pull gesture would. After the reload the list is
        // the first page only, so the pages added by More have been dropped.
        ultimi.onRefresh();
        waitLoaded(ultimi);
        assertEquals(serverIds(list + "1&from=0"), ids(ultimi.getPostArrayList()));
    }

    @Test
    public void aSectionWithNoPostsShowsItsEmptyMessage() throws Exception {
        // A server of this test's own, where the author of the only FOUND post deletes it.
        AppServer own = AppServer.start(0);
        // The shared root and token are saved, and the finally block restores both and stops the
        // test's own server so later tests see the shared setup.
        String sharedRoot = Constats.EMOZIONI_JSON, sharedToken = Token.getToken();
        try {
            // A token for a separate device id on the test's own server.
            String token = new JSONObject(read(own.baseUrl() + "get_token.php?device_id=browse-empty")).getString("uuid");
            read(own.baseUrl() + "loginUser.php?username=lucia&password=lucia123&token=" + token);
            // Logs in as lucia with that token, then disables post 10 and checks the server's
            // confirmation.
            assertTrue(read(own.baseUrl() + "disable_post.php?id_post=10&token=" + token).contains("\"disabled\":true"));
            Token.saveToken(token);
            // Pointing Constats.EMOZIONI_JSON at the own server makes the main screen below load
            // from it.
            Constats.EMOZIONI_JSON = own.baseUrl();

            EmozioniInApneaActivity main = startMain();
            SectionFragment found = section(main, SectionType.FOUND);
            ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(indexOf(main, SectionType.FOUND)).select();
            // With no posts, the retry button shows the no-posts text; the view may not exist
            // until the tab is selected, hence the null check.
            AppTest.waitUntil(() -> found.getView() != null && ((Button) found.getView().findViewById(R.id.retry_button))
                    .getText().toString().equals(main.getString(R.string.no_posts_it)));
            assertTrue(found.getPostArrayList().isEmpty());
        } finally {
            Constats.EMOZIONI_JSON = sharedRoot;
            Token.saveToken(sharedToken);
            own.stop();
        }
    }

    @Test
    public void searchRefusesShortQueriesAndListsTheMatchingPosts() throws Exception {
        EmozioniInApneaActivity main = startMain();
        // The bottom bar's search button asks the host to start SearchPostActivity.
        main.onBottomBarItemClick(main.findViewById(R.id.bb_search));
        SearchPostActivity search = AppTest.startNext(SearchPostActivity.class);
        Toolbar toolbar = search.findViewById(R.id.my_toolbar);
        // The menu item exists only once the toolbar's menu is built, so the test waits for it.
        AppTest.waitUntil(() -> toolbar.getMenu().findItem(R.id.menu_search_post) != null);
        SearchView searchView = (SearchView) toolbar.getMenu().findItem(R.id.menu_search_post).getActionView();

        // Three letters padded with spaces is refused: a message shows and no results fragment is
        // added.
        searchView.setQuery("  abc ", true);
        String tooShort = search.getString(R.string.search_query_too_short);
        AppTest.waitUntil(() -> AppTest.texts(search.getWindow().getDecorView()).contains(tooShort));
        assertNull(search.getSupportFragmentManager().findFragmentByTag("fragment"));

        searchView.setQuery("foce", true);
        AppTest.waitUntil(() -> search.getSupportFragmentManager().findFragmentByTag("fragment") != null);
        SectionFragment results = (SectionFragment) search.getSupportFragmentManager().findFragmentByTag("fragment");
        waitLoaded(results);
        // The results match the server's search answer in order and include post 1.
        assertEquals(serverIds("getLastPostBySearch.php?search=foce&token=" + Token.getToken()), ids(results.getPostArrayList()));
        assertTrue(ids(results.getPostArrayList()).contains(1));
    }

    @Test
    public void aSearchAfterTurningThePhoneReusesTheResultsList() throws Exception {
        startMain();
        // Started on its own after startMain has left a saved token.
        ActivityController<SearchPostActivity> controller = Robolectric.buildActivity(SearchPostActivity.class).setup();
        submit(controller.get(), "foce");
        AppTest.waitUntil(() -> controller.get().getSupportFragmentManager().findFragmentByTag("fragment") != null);
        Bundle state = new Bundle(); // the phone turns: the screen is rebuilt from its saved state
        controller.saveInstanceState(state).pause().stop().destroy();
        SearchPostActivity turned = Robolectric.buildActivity(SearchPostActivity.class).setup(state).get();
        submit(turned, "orata");
        // Runs pending fragment transactions so the count below sees the manager's settled state.
        turned.getSupportFragmentManager().executePendingTransactions();
        // A single fragment after the second search means the restored results fragment was reused
        // rather than joined by another.
        assertEquals(1, turned.getSupportFragmentManager().getFragments().size());
        SectionFragment results = (SectionFragment) turned.getSupportFragmentManager().findFragmentByTag("fragment");
        waitLoaded(results);
        assertEquals(serverIds("getLastPostBySearch.php?search=orata&token=" + Token.getToken()), ids(results.getPostArrayList()));
    }

    /**
     * Waits for the search menu item, then submits the query as a person pressing search would.
     */
    private static void submit(SearchPostActivity search, String query) {
        Toolbar toolbar = search.findViewById(R.id.my_toolbar);
        AppTest.waitUntil(() -> toolbar.getMenu().findItem(R.id.menu_search_post) != null);
        ((SearchView) toolbar.getMenu().findItem(R.id.menu_search_post).getActionView()).setQuery(query, true);
    }

    /** The main screen after a successful start-up (the storage permission allowed). */
    static EmozioniInApneaActivity startMain() {
        EmozioniInApneaActivity main = Robolectric.buildActivity(EmozioniInApneaActivity.class).setup().get();
        // Answers only when the screen asked. A later start in the same test may find the
        // permission granted and ask nothing.
        if (shadowOf(main).getLastRequestedPermission() != null)
            AppTest.answerPermissions(main, true);
        AppTest.waitUntil(() -> main.findViewById(R.id.marque_scrolling_text).getVisibility() == View.VISIBLE);
        return main;
    }

    static SectionFragment section(EmozioniInApneaActivity main, SectionType type) {
        ViewPager pager = main.findViewById(R.id.view_pager);
        // getItem returns the fragment at the position the adapter gives for that section type.
        return (SectionFragment) ((EmozioniInApneaActivity.AppSectionsPagerAdapter) pager.getAdapter()).getItem(indexOf(main, type));
    }

    private static int indexOf(EmozioniInApneaActivity main, SectionType type) {
        ViewPager pager = main.findViewById(R.id.view_pager);
        return ((EmozioniInApneaActivity.AppSectionsPagerAdapter) pager.getAdapter()).getIndexFromSectionType(type);
    }

    static void waitLoaded(SectionFragment f) {
        // Loaded means the view exists, the list has posts and master_layout is gone. A section
        // that stays empty never counts as loaded, so waiting on it times out.
        AppTest.waitUntil(() -> f.getView() != null && !f.getPostArrayList().isEmpty()
                && f.getView().findViewById(R.id.master_layout).getVisibility() == View.GONE);
    }

    static List<Integer> ids(List<Post> posts) {
        // Keeps the order of the posts, so comparisons with serverIds check order as well as
        // content.
        List<Integer> ids = new ArrayList<>();
        for (Post p : posts)
            ids.add(p.getId());
        return ids;
    }

    static List<Integer> serverIds(String pageAndQuery) throws Exception {
        // Reads the Id of each entry of the posts array in the server's JSON answer, in order.
        JSONArray posts = new JSONObject(get(pageAndQuery)).getJSONArray("posts");
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < posts.length(); i++)
            ids.add(posts.getJSONObject(i).getInt("Id"));
        return ids;
    }

    /** A page of the server the app talks to: the one it was pointed at, as AppTestRunner.APP_SERVER may be a twin in another sandbox. */
    static String get(String pageAndQuery) throws Exception {
        return read(System.getProperty("emozioni.server") + pageAndQuery);
    }

    private static String read(String url) throws Exception {
        // The \A delimiter returns the whole body as one token, and try-with-resources closes the
        // stream.
        try (InputStream in = new URL(url).openStream()) {
            return new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
        }
    }
}

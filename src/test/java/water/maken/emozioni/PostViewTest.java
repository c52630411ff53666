/*
 * Checks what the post screen, the full-screen image screen, a video post and the main screen's
 * drawer show and start, comparing each with the app server's JSON or with the Intents the app
 * fires. Posts are opened the way a user does, by tapping a row in the first tab of the main list,
 * and the tests wait for the asynchronous load before reading views. Helpers read a text view,
 * trigger a drawer item and return the Intent it started. Native graphics mode lets bitmaps really
 * be drawn and saved to files. The choreographer is paused before each test.
 */
package water.maken.emozioni;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.util.List;

import testsupport.AppTestRunner;
import water.maken.AppTest;
import water.maken.constats.Constats;
import water.maken.enums.SectionType;
import water.maken.fragments.SectionFragment;
import water.maken.fragments.UserPostListFragment;
import water.maken.model.Token;
import water.maken.tools.PostsMuted;
import water.maken.tools.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A post, its image full screen, a video post, the drawer's info screens and links. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostViewTest {

    /**
     * With the choreographer paused, frame callbacks run only when the looper clock advances, so
     * animations on these screens do not run on their own between waits.
     */
    @Before
    public void framesFollowTheClock() {
        ShadowChoreographer.setPaused(true);
    }

    @Test
    public void aPostShowsItsContentSharesItsImageAndMutes() throws Exception {
        ViewPostActivity view = openFromTheMainList(1);
        // Expected values are fetched from the server at test time, so the checks follow whatever
        // the seeded post holds.
        JSONObject server = new JSONObject(BrowseTest.get("get_post.php?id_post=1&token=" + Token.getToken()));
        assertEquals(server.getString("Titolo"), text(view, R.id.tv_post_title));
        assertEquals(server.getString("Autore"), text(view, R.id.tv_post_author));
        assertEquals(Html.fromHtml(server.getString("Testo")).toString(), text(view, R.id.tv_post_testo));
        assertEquals(String.valueOf(server.getInt("Likes")), text(view, R.id.tv_post_likes));
        assertEquals(String.valueOf(server.getInt("Dislikes")), text(view, R.id.tv_post_dislikes));
        // The screen shows one less than the server's Click field: a server value of 10 must read
        // "9 visualizzazioni".
        assertEquals((server.getInt("Click") - 1) + " visualizzazioni", text(view, R.id.tv_post_misc));
        // Only the start is compared because the comment count text continues with a label after
        // the number.
        assertTrue(text(view, R.id.tv_number_of_comments).startsWith(server.getInt("NumberOfComments") + ""));

        List<Integer> others = BrowseTest.serverIds("getLastPostForUser.php?id_user=" + server.getInt("IdUser") + "&token=" + Token.getToken());
        // remove(Integer) drops the value 1, not the element at index 1; the author's other-posts
        // list must leave out the post on screen.
        others.remove(Integer.valueOf(1));
        AppTest.waitUntil(() -> view.findViewById(R.id.user_post_list_container).getVisibility() == View.VISIBLE);
        UserPostListFragment list = (UserPostListFragment) view.getSupportFragmentManager().findFragmentByTag("user_list_fragment");
        assertEquals(others, BrowseTest.ids(list.getPostArrayList()));

        View share = view.findViewById(R.id.img_share_post);
        // The tap is retried until a start appears, because sharing needs the image saved to the
        // temp file first; the started Intent carries the send Intent as its EXTRA_INTENT.
        AppTest.waitUntil(() -> share.performClick() && shadowOf(view).peekNextStartedActivity() != null);
        Intent send = shadowOf(view).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse("file://" + Constats.TEMP_POST_IMAGE), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The shared stream is that temp file, which must hold data.
        assertTrue(new File(Constats.TEMP_POST_IMAGE).length() > 0);

        int images = server.getJSONArray("Images").length();
        ViewGroup navigate = view.findViewById(R.id.layout_navigate_images);
        assertEquals("1/" + images, text(view, R.id.tv_number_of_image));
        // Child 2 of the navigation layout moves to the next image and child 0 to the previous
        // one.
        navigate.getChildAt(2).performClick();
        assertEquals("2/" + images, text(view, R.id.tv_number_of_image));
        navigate.getChildAt(0).performClick();
        // Going back twice from the second image wraps to the last one: with 3 images the counter
        // goes 2/3, 1/3, then 3/3.
        navigate.getChildAt(0).performClick();
        assertEquals(images + "/" + images, text(view, R.id.tv_number_of_image));

        boolean mutedBefore = PostsMuted.getInstance().isPostMuted(1);
        // The first pass expects the opposite of the starting mute state and the second restores
        // it, so the stored muted list ends as it began.
        for (boolean muted : new boolean[]{!mutedBefore, mutedBefore}) {
            shadowOf(view).clickMenuItem(R.id.action_mute_post);
            String said = view.getString(muted ? R.string.post_muted : R.string.post_unmuted);
            AppTest.waitUntil(() -> AppTest.texts(view.getWindow().getDecorView()).contains(said));
            // When nothing is stored yet, the default is an empty id list, so the parse below
            // still works.
            String stored = Settings.getIstance().getString("POSTS_MUTED", "{\"postsIds\":[]}");
            // Padding the joined ids with commas makes ",1," match id 1 only and not 11 or 21; ids
            // [11,1] give ",11,1,".
            assertEquals(muted, ("," + new JSONObject(stored).getJSONArray("postsIds").join(",") + ",").contains(",1,"));
        }
    }

    @Test
    public void thePostImageOpensFullScreenAndSavesToTheGallery() {
        ViewPostActivity view = openFromTheMainList(1);
        View image = view.findViewById(R.id.img_post);
        // The image becomes enabled only after it has loaded, so the tap is not made too early.
        AppTest.waitUntil(image::isEnabled);
        image.performClick();
        ViewImageActivity full = AppTest.startNext(ViewImageActivity.class);
        // The full-screen screen receives the path of the temp image file, not the image data.
        assertEquals(Constats.TEMP_POST_IMAGE, full.getIntent().getStringExtra("image"));
        AppTest.waitUntil(() -> full.findViewById(R.id.snoop).getVisibility() == View.VISIBLE);

        File gallery = new File(Constats.EMOZIONI_GALLERY_DIR);
        // The gallery folder may not exist before the first save, so a missing folder counts as
        // zero files.
        int before = gallery.exists() ? gallery.list().length : 0;
        ((ViewGroup) full.findViewById(R.id.share_toolbar)).getChildAt(1).performClick();
        String saved = full.getString(R.string.ok_save_image);
        AppTest.waitUntil(() -> AppTest.texts(full.getWindow().getDecorView()).contains(saved));
        // Exactly one new file must appear in the gallery folder.
        assertEquals(before + 1, gallery.list().length);
    }

    @Test
    public void aVideoPostOpensThePlayerWithItsVideo() throws Exception {
        PackageInfo youTube = new PackageInfo();
        youTube.packageName = "com.google.android.youtube";
        youTube.versionName = "19.05.36";
        // A package under the player app's name is registered with the shadow package manager, so
        // the app's lookup for an installed player finds it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(youTube);
        ViewPostActivity view = openFromTheMainList(3);
        View image = view.findViewById(R.id.img_post);
        AppTest.waitUntil(image::isEnabled);
        image.performClick();
        VideoActivity video = AppTest.startNext(VideoActivity.class);
        // The expected id is the Video field the server holds for post 3; this query sends no
        // token.
        String id = new JSONObject(BrowseTest.get("get_post.php?id_post=3")).getString("Video");
        assertEquals(id, video.getIntent().getStringExtra("video_id"));
        // The player screen must still be open after creation.
        assertFalse(video.isFinishing());
    }

    @Test
    public void theDrawerOpensTheInfoScreensAndTheLinks() throws Exception {
        // The main screen is used here for the drawer.
        EmozioniInApneaActivity main = BrowseTest.startMain();
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        String version = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName;
        select(main, R.id.nav_notification_about);
        InfoActivity info = AppTest.startNext(InfoActivity.class);
        // The title joins the info label, " v." and the installed versionName: a version of "2.0"
        // gives the info label followed by " v.2.0".
        assertEquals(main.getString(R.string.info) + " v." + version, info.getSupportActionBar().getTitle().toString());

        select(main, R.id.nav_notification_misure_minime);
        MisureMinimeActivity sizes = AppTest.startNext(MisureMinimeActivity.class);
        // The sizes screen loads a bundled asset; the available() check below proves that asset is
        // present and non-empty.
        assertEquals("file:///android_asset/mm.html", shadowOf((WebView) sizes.findViewById(R.id.webView)).getLastLoadedUrl());
        assertTrue(main.getAssets().open("mm.html").available() > 0);

        // Each link item starts an Intent whose data string is the expected address.
        assertEquals(main.getString(R.string.tshirt_web_site), pick(main, R.id.nav_notification_shop).getDataString());
        assertEquals(main.getString(R.string.emozioni_web_site), pick(main, R.id.nav_notification_website).getDataString());
        Intent instagram = pick(main, R.id.nav_notification_instagram);
        assertEquals("http://instagram.com/_u/divingapp", instagram.getDataString());
        // The profile link is tied to that app's package, so it opens in the app rather than a
        // browser.
        assertEquals("com.instagram.android", instagram.getPackage());
        assertEquals("http://www.facebook.com/divingapp", pick(main, R.id.nav_notification_fb).getDataString());
        assertEquals("market://details?id=" + main.getPackageName(), pick(main, R.id.nav_notification_rate_app).getDataString());
        // The suggest item starts a chooser-style Intent whose EXTRA_INTENT is a send Intent
        // ending with the store link.
        Intent suggest = pick(main, R.id.nav_notification_suggest_app).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, suggest.getAction());
        assertTrue(suggest.getStringExtra(Intent.EXTRA_TEXT).endsWith(Constats.APPLICATION_STORE_LINK));
    }

    private static void select(EmozioniInApneaActivity main, int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
    }

    /** Taps a drawer item and returns what it started. */
    private static Intent pick(EmozioniInApneaActivity main, int item) {
        select(main, item);
        // getNextStartedActivity also removes the Intent from the queue, so consecutive picks each
        // read their own start.
        return shadowOf(main).getNextStartedActivity();
    }

    /** The post, opened as a person does: a tap on its row in the first tab of the main screen. */
    private static ViewPostActivity openFromTheMainList(int postId) {
        EmozioniInApneaActivity main = BrowseTest.startMain();
        // Post ids in the first tab are the ones BrowseTest reads from the loaded list, in list
        // order, so an id's index is also its row position.
        SectionFragment ultimi = BrowseTest.section(main, SectionType.ULTIMI);
        BrowseTest.waitLoaded(ultimi);
        int row = BrowseTest.ids(ultimi.getPostArrayList()).indexOf(postId);
        // Only posts on the first loaded page can be opened this way.
        assertTrue("post " + postId + " not in the first page", row >= 0);
        ListView list = ultimi.getView().findViewById(R.id.list_view);
        // A row view is built from the adapter and passed with its id, so the list's click
        // listener gets the same arguments a real tap would give.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
        ViewPostActivity view = AppTest.startNext(ViewPostActivity.class);
        // A visible main layout and a non-empty title together mark the post as loaded.
        AppTest.waitUntil(() -> view.findViewById(R.id.main_layout).getVisibility() == View.VISIBLE
                && ((TextView) view.findViewById(R.id.tv_post_title)).length() > 0);
        return view;
    }

    private static String text(ViewPostActivity view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}

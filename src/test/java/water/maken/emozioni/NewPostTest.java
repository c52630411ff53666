/*
 * Creates a post through the insert screen and sends a report from the drawer, checking each
 * against the test server. The first test logs in a new user through the ProfileEditTest helpers
 * and fills in a mercatino post with one gallery and one camera image. It checks the missing-title
 * error, then verifies the stored post on the server and its listing in the main pager. The second
 * test checks that a blank report keeps the dialog open and that a filled one reaches the server
 * exactly once.
 */
package water.maken.emozioni;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import testsupport.AppTestRunner;
import water.maken.AppTest;
import water.maken.enums.SectionType;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static water.maken.emozioni.ProfileEditTest.lastDialogMessage;
import static water.maken.emozioni.ProfileEditTest.returnResult;
import static water.maken.emozioni.ProfileEditTest.server;

@RunWith(AppTestRunner.class)
public class NewPostTest {

    @Test
    public void newMercatinoPostWithTwoImagesShowsInItsSection() throws Exception {
        String name = ProfileEditTest.newUser();
        EmozioniInApneaActivity main = ProfileEditTest.loginAs(name, name);
        // Camera permission is granted beforehand, so choosing the camera does not stop at a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main.findViewById(R.id.bb_add_post).performClick();
        InsertPostActivity insert = AppTest.startNext(InsertPostActivity.class);

        // one image from the gallery, one from the camera
        insert.findViewById(R.id.img_post1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.img_gallery).performClick();
        File picture = new File(insert.getCacheDir(), "gallery.png");
        try (OutputStream out = new FileOutputStream(picture)) {
            out.write(ProfileEditTest.png());
        }
        // The gallery result carries a file URI to real PNG bytes written into the app's cache
        // directory.
        returnResult(insert, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        insert.findViewById(R.id.img_post2).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_camera).performClick();
        // The camera result carries a 30 by 20 bitmap in the "data" extra.
        returnResult(insert, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888)));

        ((Spinner) insert.findViewById(R.id.spinner_post_category)).setSelection(4);
        // Spinner index 4 is the mercatino category, and the test waits for its extra fields to
        // appear before filling them.
        AppTest.waitUntil(() -> insert.findViewById(R.id.layout_mercatino).getVisibility() == View.VISIBLE);
        ((Spinner) insert.findViewById(R.id.spinner_mercatino_reason)).setSelection(1);
        ((EditText) insert.findViewById(R.id.et_prezzo_percatino)).setText("20");
        ((EditText) insert.findViewById(R.id.et_post_testo)).setText("Maschera quasi nuova");

        // without a title the post is refused before anything is sent
        insert.sendPost(null);
        TextView error = insert.findViewById(R.id.tv_error);
        assertEquals(View.VISIBLE, error.getVisibility());
        // The error text must be exactly the title-mandatory string, shown in tv_error.
        assertEquals(insert.getString(R.string.post_title_mandatory), error.getText().toString());

        String title = "Maschera di " + name;
        ((EditText) insert.findViewById(R.id.et_post_title)).setText(title);
        insert.sendPost(null);
        // The success dialog must be confirmed before the insert screen finishes and the new
        // post's view is started.
        AppTest.waitUntil(() -> insert.getString(R.string.insert_post_ok).equals(lastDialogMessage()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.waitUntil(insert::isFinishing);
        ViewPostActivity view = AppTest.startNext(ViewPostActivity.class);
        AppTest.waitUntil(() -> AppTest.texts(view.getWindow().getDecorView()).contains(title));

        // The post id comes from the intent that opened the view; -1 is the default when it is
        // missing.
        JSONObject post = new JSONObject(server("get_post.php?id_post=" + view.getIntent().getIntExtra("id_post", -1)));
        // Indices are stored shifted by one: category index 4 becomes PostType 5, and reason index
        // 1 becomes MercatinoReason 0. The price keeps its text "20", and both images are stored.
        assertEquals(5, post.getInt("PostType"));
        assertEquals(0, post.getInt("MercatinoReason"));
        assertEquals("20", post.getString("MercatinoPrezzo"));
        assertEquals(2, post.getJSONArray("Images").length());

        ViewPager pager = main.findViewById(R.id.view_pager);
        // The pager page is the position of ULTIMI_MERCATINO within the section list used for
        // posts.
        pager.setCurrentItem(Arrays.asList(SectionType.getSectionForPostList()).indexOf(SectionType.ULTIMI_MERCATINO));
        AppTest.waitUntil(() -> AppTest.texts(pager).contains(title));
    }

    @Test
    public void writeToUsFromTheDrawerSendsOnlyAMessageThatIsNotBlank() {
        EmozioniInApneaActivity main = Robolectric.buildActivity(EmozioniInApneaActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_notification_write_us, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ReportABug);
        // nanoTime makes the address unique, so this report can be picked out among all those the
        // server holds.
        String email = "t7b" + System.nanoTime() + "@example.com";
        ((EditText) dialog.findViewById(R.id.editText_report_a_bug_email)).setText(email);

        ((EditText) dialog.findViewById(R.id.editText_report_a_bug)).setText("  ");
        dialog.findViewById(R.id.button_report_a_bug_ok).performClick();
        // Spaces alone count as blank, so the dialog stays open.
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.editText_report_a_bug)).setText("Non vedo le foto");
        dialog.findViewById(R.id.button_report_a_bug_ok).performClick();
        assertFalse(dialog.isShowing());
        AppTest.waitUntil(() -> ShadowToast.showedToast(main.getString(R.string.msg_sent_ok)));
        List<Map<String, String>> sent = new ArrayList<>();
        for (Map<String, String> report : AppTestRunner.APP_SERVER.reports()) {
            if (email.equals(report.get("email"))) {
                sent.add(report);
            }
        }
        // Exactly one report must carry this address. It must be of kind bug, and its message must
        // be an app version line followed by the typed text.
        assertEquals(1, sent.size());
        assertEquals("bug", sent.get(0).get("kind"));
        assertTrue(sent.get(0).get("msg"), sent.get(0).get("msg").matches("(?s)APP VERSION: \\S+\\s+Non vedo le foto"));
    }
}

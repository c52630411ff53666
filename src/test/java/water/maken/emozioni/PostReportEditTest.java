/*
 * Drives the app's screens under Robolectric as a logged-in seeded user to check three flows:
 * reporting a comment, reporting a post, and editing then deleting a post of one's own. Each test
 * performs the taps, waits for the asynchronous outcome shown as a toast or dialog, and then
 * checks what reached the app server. That check reads either the report list the runner's server
 * records or the server's pages called directly over HTTP. The edit test first makes its own post
 * through the server's insert page. Helpers open the editor from a post's menu, tap a view found
 * by its label text, and post form data to a server page.
 */
package water.maken.emozioni;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import testsupport.AppTestRunner;
import water.maken.AppTest;
import water.maken.model.Comment;
import water.maken.model.Token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Report a comment, report a post, edit or delete one's own post, as a seeded user. */
@RunWith(AppTestRunner.class)
public class PostReportEditTest {

    @Test
    public void aCommentIsReported() {
        AppTest.logIn("mario", "mario123");
        AppTest.openPost(1).findViewById(R.id.comments_layout).performClick();
        CommentsActivity comments = AppTest.startNext(CommentsActivity.class);
        ListView list = comments.findViewById(R.id.comment_list);
        AppTest.waitUntil(() -> list.getChildCount() > 0);
        Comment comment = (Comment) list.getItemAtPosition(list.getFirstVisiblePosition());
        // The report count is taken before the tap, so the report this test sends is found at that
        // index afterwards whatever earlier tests stored; with 3 earlier reports, the new one is
        // get(3).
        int reports = AppTestRunner.APP_SERVER.reports().size();

        // Child 0 is the first laid-out row, which is the item read at getFirstVisiblePosition, so
        // the button tapped belongs to that same comment.
        list.getChildAt(0).findViewById(R.id.report_comment).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The confirmation dialog must show the comment's own text, proving it names the comment
        // being reported.
        assertTrue(AppTest.texts(dialog.getWindow().getDecorView()).contains(comment.getText().toString()));
        dialog.findViewById(R.id.button_report_a_comment_ok).performClick();
        // The dialog closes as soon as OK is tapped, before the server replies; the toast wait
        // below is what shows the request finished.
        assertFalse(dialog.isShowing());
        AppTest.waitUntil(() -> comments.getString(R.string.report_comment_ok).equals(ShadowToast.getTextOfLatestToast()));
        Map<String, String> sent = AppTestRunner.APP_SERVER.reports().get(reports);
        assertEquals("comment", sent.get("kind"));
        assertEquals(String.valueOf(comment.getCommentId()), sent.get("id_comment"));
        assertEquals("mario", sent.get("reporter"));
        // The server must record both the reporter's username and the seeded user's numeric id,
        // which is 1 for this account.
        assertEquals("1", sent.get("id_reporter"));
    }

    @Test
    public void aPostIsReportedAndABlankReasonKeepsTheDialogOpen() {
        AppTest.logIn("mario", "mario123");
        ViewPostActivity post = AppTest.openPost(2);
        int reports = AppTestRunner.APP_SERVER.reports().size();
        shadowOf(post).clickMenuItem(R.id.report_post);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText reason = dialog.findViewById(R.id.editText_report_a_bug);

        // A reason made only of spaces counts as blank: the dialog stays open and no report is
        // recorded, which the unchanged size below proves.
        reason.setText("  ");
        dialog.findViewById(R.id.button_report_a_bug_ok).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(reports, AppTestRunner.APP_SERVER.reports().size());

        reason.setText("Foto non sua");
        dialog.findViewById(R.id.button_report_a_bug_ok).performClick();
        assertFalse(dialog.isShowing());
        AppTest.waitUntil(() -> post.getString(R.string.report_post_sent).equals(ShadowToast.getTextOfLatestToast()));
        Map<String, String> sent = AppTestRunner.APP_SERVER.reports().get(reports);
        assertEquals("post", sent.get("kind"));
        assertEquals("2", sent.get("id_post"));
        assertEquals("1", sent.get("id_user"));
        assertEquals("Foto non sua", sent.get("msg"));
    }

    @Test
    public void ownPostIsEditedWithTheFormChecksAndDeleted() throws Exception {
        AppTest.logIn("mario", "mario123");
        // The id the server assigned is used for every later step, so the test never touches a
        // seeded post.
        int id = newPost("Post da modificare");

        EditPostActivity edit = openEditor(id);
        EditText title = edit.findViewById(R.id.et_post_title);
        assertEquals("Post da modificare", title.getText().toString());
        TextView error = edit.findViewById(R.id.tv_error);

        // A title of a single space is refused with the mandatory-title message in tv_error, so
        // the blank check trims the input.
        title.setText(" ");
        click(edit, R.string.label_save_post);
        assertEquals(edit.getString(R.string.post_title_mandatory), error.getText().toString());

        title.setText("Post modificato");
        click(edit, R.string.label_save_post);
        // The save runs asynchronously; the wait needs a dialog to exist and its message to be the
        // success text, since an older dialog could still be the latest.
        AppTest.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && edit.getString(R.string.ok_edit_post).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the OK tap posted, which starts the post screen
        // that startNext then picks up.
        shadowOf(Looper.getMainLooper()).idle();
        ViewPostActivity shown = AppTest.startNext(ViewPostActivity.class);
        TextView shownTitle = shown.findViewById(R.id.tv_post_title);
        AppTest.waitUntil(() -> "Post modificato".equals(shownTitle.getText().toString()));

        // A fresh editor is opened so the delete acts on the post just saved.
        EditPostActivity again = openEditor(id);
        click(again, R.string.delete_post_title);
        // The first positive button confirms the delete question; the one after the success
        // message dismisses it and leads back to the main screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.waitUntil(() -> again.getString(R.string.ok_delete_post).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(EmozioniInApneaActivity.class.getName(), next.getComponent().getClassName());
        // Once deleted, the server's get_post page answers with an error flag for that id.
        assertTrue(serverPost(id).contains("\"error\":true"));
    }

    /** The post screen of one's own post offers the edit menu item, which opens the editor filled in. */
    private static EditPostActivity openEditor(int id) {
        ViewPostActivity post = AppTest.openPost(id);
        // The edit item must be visible before it is clicked, so the check fails if the screen
        // does not offer it.
        assertTrue(((Toolbar) post.findViewById(R.id.my_toolbar)).getMenu().findItem(R.id.action_edit_post).isVisible());
        shadowOf(post).clickMenuItem(R.id.action_edit_post);
        EditPostActivity edit = AppTest.startNext(EditPostActivity.class);
        // The editor fills its fields after an asynchronous load, so a non-empty title marks the
        // form as ready for the test.
        AppTest.waitUntil(() -> ((TextView) edit.findViewById(R.id.et_post_title)).getText().length() > 0);
        return edit;
    }

    private static void click(EditPostActivity activity, int label) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText searches the whole window for the label, so requiring exactly one
        // match stops the test from tapping the wrong control when a label repeats.
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(label), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        found.get(0).performClick();
    }

    /** A video post of the logged-in user, made on the server as the app's insert page does, so that no seeded post changes. */
    private static int newPost(String title) throws Exception {
        // The form carries the token the app holds, tipo_post=1 with a video field, and the title
        // URL-encoded as UTF-8, so "Post da modificare" is sent as "Post+da+modificare".
        String json = http("insert_post.php", "token=" + Token.getToken() + "&tipo_post=1&testo=Testo&video=M7lc1UVf-VE&titolo="
                + URLEncoder.encode(title, "UTF-8"));
        // The id is pulled from the JSON reply by a regex; the reply is the assertion message, so
        // a failed insert shows what the server answered.
        Matcher m = Pattern.compile("\"id_post\":(\\d+)").matcher(json);
        assertTrue(json, m.find());
        return Integer.parseInt(m.group(1));
    }

    private static String serverPost(int id) throws Exception {
        // Returns the raw JSON text, which callers check by substring.
        return http("get_post.php", "id_post=" + id + "&token=" + Token.getToken());
    }

    /**
     * setDoOutput makes the connection a POST; getInputStream throws on an HTTP error status,
     * which fails the calling test.
     */
    private static String http(String page, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(AppTestRunner.APP_SERVER.baseUrl() + page).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Closing the output stream ends the request body before the reply is read.
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(body);
        }
        // The whole reply is buffered in memory and decoded as UTF-8.
        return body.toString("UTF-8");
    }
}

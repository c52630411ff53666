/*
 * Tests votes, the voter list and comments on seeded posts, driven from the post screen as the
 * seeded user mario against the test server. Vote counts are read before acting and compared
 * afterwards, so the tests do not rely on the seed's exact totals. One test points the REST client
 * at a path that answers 404 to force a failed comment, and restores the root URL in a finally
 * block.
 */
package water.maken.emozioni;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import net_utils.maken.com.netutils.RestController;
import testsupport.AppTestRunner;
import water.maken.AppTest;
import water.maken.model.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Votes, who voted, comments: from the post screen, as a seeded user. */
@RunWith(AppTestRunner.class)
public class PostActionsTest {

    @Test
    public void votesComeBackFromTheServer() {
        AppTest.logIn("mario", "mario123");
        ViewPostActivity post = AppTest.openPost(2); // lucia's post, which mario likes in the seed
        TextView likes = post.findViewById(R.id.tv_post_likes), dislikes = post.findViewById(R.id.tv_post_dislikes);
        // These are baseline counts from the screen. Because mario already likes post 2, a dislike
        // moves his vote: with 5 likes and 2 dislikes, the counts become 4 and 3.
        int l0 = Integer.parseInt(likes.getText().toString()), d0 = Integer.parseInt(dislikes.getText().toString());

        post.findViewById(R.id.layout_dislike).performClick();
        AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation dialog names the kind of vote being cast.
        assertTrue(shadowOf(sure).getMessage().toString().contains("DISLIKE"));
        sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.waitUntil(() -> dislikes.getText().toString().equals(String.valueOf(d0 + 1)));
        assertEquals(String.valueOf(l0 - 1), likes.getText().toString());

        post.findViewById(R.id.layout_like).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Liking again brings both counts back to the baseline. The total then shows their sum, so
        // 5 and 2 give "7" and the total string.
        AppTest.waitUntil(() -> likes.getText().toString().equals(String.valueOf(l0)));
        assertEquals(String.valueOf(d0), dislikes.getText().toString());
        assertEquals(l0 + d0 + " " + post.getString(R.string.total),
                ((TextView) post.findViewById(R.id.tv_total_likes)).getText().toString());
    }

    @Test
    public void votingLoggedOutAsksToLogIn() {
        User.LogoutFromSharedSetting();
        ViewPostActivity post = AppTest.openPost(2);
        post.findViewById(R.id.layout_like).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(post.getString(R.string.not_logged_msg), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the button's work run before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login intent carries id_post 2, the post the vote came from.
        assertEquals(2, login.getIntExtra("id_post", -1));
    }

    @Test
    public void votersAreListedWithTheirDistance() {
        AppTest.logIn("mario", "mario123"); // mario has a position, lucia too, anna none
        ViewPostActivity post = AppTest.openPost(1);
        post.findViewById(R.id.tv_total_likes).performClick();
        VotesOfPostActivity votes = AppTest.startNext(VotesOfPostActivity.class);
        ListView list = votes.findViewById(R.id.vote_list);
        // Waits for both voters. lucia's row must show a distance in km, accepting either decimal
        // separator as in "12,5 km"; anna has no position, so her row has no distance text.
        AppTest.waitUntil(() -> AppTest.texts(list).contains("lucia") && AppTest.texts(list).contains("anna"));
        String distance = votes.getString(R.string.distance_from_you);
        for (int i = 0; i < list.getChildCount(); i++) {
            String row = AppTest.texts(list.getChildAt(i));
            if (row.contains("lucia"))
                assertTrue(row, row.matches("(?s).*" + distance + " \\d+([.,]\\d+)? km.*"));
            if (row.contains("anna"))
                assertFalse(row, row.contains(distance));
        }
    }

    @Test
    public void aNewCommentAppearsAndAnEmptyOneIsNotSent() {
        CommentsActivity comments = openCommentsOfPost1AsMario();
        ListView list = comments.findViewById(R.id.comment_list);
        int before = list.getAdapter().getCount();
        EditText field = comments.findViewById(R.id.editText_comment);
        View send = comments.findViewById(R.id.button_send_comment);

        field.setText("   ");
        send.performClick();
        // A blank comment is not sent: the send button stays enabled.
        assertTrue(send.isEnabled()); // nothing is being sent

        String text = "Commento di prova " + System.nanoTime();
        field.setText(text);
        send.performClick();
        AppTest.waitUntil(() -> comments.getString(R.string.comment_inserted_it).equals(ShadowToast.getTextOfLatestToast()));
        AppTest.waitUntil(() -> AppTest.texts(list).contains(text));
        // The field is emptied once the comment is sent.
        assertEquals(before + 1, list.getAdapter().getCount()); // the server's list: the blank one was not stored
        assertEquals("", field.getText().toString());
    }

    @Test
    public void aCommentThatFailsToSendShowsAnErrorNotTheUnconfirmedAccountHint() {
        CommentsActivity comments = openCommentsOfPost1AsMario();
        TextView error = comments.findViewById(R.id.tv_comment_error);
        ((EditText) comments.findViewById(R.id.editText_comment)).setText("Commento di prova " + System.nanoTime());
        RestController.setRootUrl(System.getProperty("emozioni.server") + "images/"); // the server answers 404
        try {
            comments.findViewById(R.id.button_send_comment).performClick();
            AppTest.waitUntil(() -> error.getVisibility() == View.VISIBLE);
        } finally {
            // The finally block restores the real root even if the wait fails, so later steps and
            // tests reach the server.
            RestController.setRootUrl(System.getProperty("emozioni.server"));
        }
        // The failure shows the generic error, and User.isUserSync() still holds.
        assertEquals(comments.getString(R.string.generic_error), error.getText().toString());
        assertTrue(User.isUserSync());
    }

    /** Mario opens the comments of post 1 and waits for them to show. */
    private static CommentsActivity openCommentsOfPost1AsMario() {
        AppTest.logIn("mario", "mario123");
        AppTest.openPost(1).findViewById(R.id.comments_layout).performClick();
        CommentsActivity comments = AppTest.startNext(CommentsActivity.class);
        ListView list = comments.findViewById(R.id.comment_list);
        // Waits for at least one row, so every caller starts from a loaded comment list.
        AppTest.waitUntil(() -> list.getChildCount() > 0);
        return comments;
    }
}

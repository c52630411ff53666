/*
 * Tests the password-reset flow against the test server. One test asks for the reset mail from the
 * login screen's dialog, then checks the confirmation text and the link the server mailed. The
 * other opens that link as a VIEW intent on the main screen and gets a mismatch error for two
 * different passwords. It then checks with direct login calls that the new password works and the
 * old one does not.
 */
package water.maken.emozioni;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import testsupport.AppTestRunner;
import water.maken.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Ask for the password-reset mail, set a new password from its link. */
@RunWith(AppTestRunner.class)
public class PasswordTest {

    @Test
    public void forgottenPasswordSendsTheMail() throws Exception {
        String name = AccountTest.newName();
        AccountTest.registerOnServer(name);
        // ForgetPassword is a click handler, called here with a null view.
        AccountTest.loginScreen().ForgetPassword(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.tv_username_or_email)).setText(name);
        dialog.findViewById(R.id.button_send_forget_password).performClick();
        AppTest.waitUntil(() -> AccountTest.dialogText().contains(name + "@example.com"));
        assertTrue(AccountTest.dialogText().contains(dialog.getContext().getString(R.string.request_sent)));
        assertTrue(AppTestRunner.APP_SERVER.lastMailLink(name).contains("passwordrecovery?id_user="));
    }

    @Test
    public void resetFromTheMailLink() throws Exception {
        String name = AccountTest.newName();
        AccountTest.registerOnServer(name);
        AccountTest.serverPost("forget_password.php", "email_username", name);
        // The mailed link, delivered as a VIEW intent to the main screen, must start the reset
        // screen. The username appears there once the link's user is loaded.
        AccountTest.mainScreen(new Intent(Intent.ACTION_VIEW, Uri.parse(AppTestRunner.APP_SERVER.lastMailLink(name))));
        ResetPasswordActivity reset = AppTest.startNext(ResetPasswordActivity.class);
        TextView author = reset.findViewById(R.id.tv_post_author);
        AppTest.waitUntil(() -> name.equals(author.getText().toString()));

        // Two different passwords are refused here.
        AccountTest.type(reset, R.id.et_password, "new123");
        AccountTest.type(reset, R.id.et_password_repeat, "new124");
        reset.findViewById(R.id.button_send).performClick();
        TextView error = reset.findViewById(R.id.tv_error);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(reset.getString(R.string.error_rpt_password), error.getText().toString());

        // Only the repeat field is retyped; the first field keeps "new123".
        AccountTest.type(reset, R.id.et_password_repeat, "new123");
        reset.findViewById(R.id.button_send).performClick();
        String done = reset.getString(R.string.password_changed_success);
        AppTest.waitUntil(() -> AccountTest.dialogText().contains(done));
        // Login is checked straight against the server: the new password must succeed, and the old
        // one, pwd123, must now fail.
        assertTrue(AccountTest.serverPost("loginUser.php", "username", name, "password", "new123").contains("\"login\":true"));
        assertTrue(AccountTest.serverPost("loginUser.php", "username", name, "password", "pwd123").contains("\"login\":false"));
    }
}

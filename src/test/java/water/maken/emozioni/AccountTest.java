/*
 * Drives the account screens against the local app server that AppTestRunner starts. The tests
 * register from the login screen with a picked image, confirm through the link the server logs as
 * a mail, resend that mail, and log in and out. Helpers reach the login screen through the main
 * screen's drawer, fill fields, and read the visible text of the last dialog. Other helpers post
 * multipart forms straight to the server, either to set up accounts behind the app's back or to
 * check what it stored. Each test that registers makes its user names from the nanosecond clock.
 */
package water.maken.emozioni;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Scanner;

import javax.imageio.ImageIO;

import testsupport.AppTestRunner;
import water.maken.AppTest;
import water.maken.model.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Register, confirm from the mail link, resend the confirmation, log in and out. */
@RunWith(AppTestRunner.class)
public class AccountTest {

    @Test
    public void registerWithAnImage() throws Exception {
        // Starts logged out, so the login screen opened next shows its login form rather than a
        // profile.
        User.LogoutFromSharedSetting();
        loginScreen().Register(null);
        // Register asks the host to start RegisterActivity, and startNext checks that intent and
        // builds the activity from it.
        RegisterActivity reg = AppTest.startNext(RegisterActivity.class);
        String name = newName();
        type(reg, R.id.et_username, name);
        type(reg, R.id.et_password, "pwd123");
        type(reg, R.id.et_repeat_password, "pwd123");
        type(reg, R.id.et_email, name + "@example.com");

        // Without an image nothing is sent.
        reg.doRegister(null);
        // With every field filled but no image, the screen shows the select-image error. The
        // server has logged no mail for the name, so no registration request went out.
        assertEquals(reg.getString(R.string.select_image), text(reg, R.id.tv_error));
        assertNull(AppTestRunner.APP_SERVER.lastMailLink(name));

        // pickGalleryImage answers the gallery request with an 800x600 PNG written to the cache
        // directory.
        pickGalleryImage(reg, "me.png");

        reg.doRegister(null);
        // The dialog that names the user appears only once the app has the server's answer, so
        // after this the server's mail log can be read.
        AppTest.waitUntil(() -> dialogText().contains(name));
        assertTrue(AppTestRunner.APP_SERVER.lastMailLink(name).contains("user_control.php"));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Pressing the positive button leads the app to start another activity after more looper
        // work, so the test waits until an intent is queued before taking it.
        AppTest.waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        LoginActivity profile = AppTest.startNext(LoginActivity.class);
        // The login activity opens on the profile of the user just registered.
        assertEquals(name, text(profile, R.id.tv_profile_username));
    }

    /** The name is taken by someone else between the check and the upload; sent again under another name, the image turned right is turned once. */
    @Test
    public void aTurnedImageSentAgainIsTurnedOnce() throws Exception {
        User.LogoutFromSharedSetting();
        loginScreen().Register(null);
        RegisterActivity reg = AppTest.startNext(RegisterActivity.class);
        // The e-mail uses the second name from the start, so when only the username is retyped the
        // one clash stays the username.
        String taken = newName(), name = newName();
        type(reg, R.id.et_username, taken);
        type(reg, R.id.et_password, "pwd123");
        type(reg, R.id.et_repeat_password, "pwd123");
        type(reg, R.id.et_email, name + "@example.com");
        pickGalleryImage(reg, "wide.png");
        // wide.png is 800x600, and one right turn makes it 600 wide and 800 high.
        reg.findViewById(R.id.bt_rotate_right).performClick();

        reg.doRegister(null);
        ArrayList<View> progress = new ArrayList<>();
        // The progress dialog's text view is found by its loading text; that text changes as
        // validation and upload advance.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(progress,
                reg.getString(R.string.validation_loading), View.FIND_VIEWS_WITH_TEXT);
        ((TextView) progress.get(0)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                if (s.toString().endsWith(" 0%")) { // the check passed, the upload is next
                    try {
                        // Made straight on the server, so the upload that follows meets a name
                        // that was still free when checked.
                        registerOnServer(taken);
                    } catch (Exception e) {
                        // TextWatcher methods cannot throw checked exceptions, so the exceptions
                        // of registerOnServer are wrapped.
                        throw new AssertionError(e);
                    }
                }
            }
        });
        AppTest.waitUntil(() -> reg.findViewById(R.id.tv_error).getVisibility() == View.VISIBLE);
        // The failed upload shows an error that names the username now taken.
        assertTrue(text(reg, R.id.tv_error).contains(taken));

        type(reg, R.id.et_username, name);
        // Only the username changes. The image picked and turned on the first try is sent again.
        reg.doRegister(null);
        AppTest.waitUntil(() -> dialogText().contains(name));
        // The account is read back through the server's login page, and its ImageUrl is where the
        // uploaded picture can be fetched.
        JSONObject user = new JSONObject(serverPost("loginUser.php", "username", name, "password", "pwd123")).getJSONObject("user");
        BufferedImage sent = ImageIO.read(new URL(user.getString("ImageUrl")));
        // An 800x600 image turned twice would be 800x600 again and fail here, so height above
        // width shows an odd number of quarter turns.
        assertTrue(sent.getWidth() + "x" + sent.getHeight(), sent.getHeight() > sent.getWidth());
    }

    @Test
    public void confirmFromTheMailLink() throws Exception {
        String name = newName();
        // Creates an unconfirmed account directly on the server. The server logs a confirmation
        // mail with its link, which is read next.
        registerOnServer(name);
        // The link is opened as a VIEW intent on the main screen, as a mail client would, and the
        // next activity started must be UserConfirm.
        mainScreen(new Intent(Intent.ACTION_VIEW, Uri.parse(AppTestRunner.APP_SERVER.lastMailLink(name))));
        UserConfirm confirm = AppTest.startNext(UserConfirm.class);
        String done = String.format(confirm.getString(R.string.confirmed_done), name);
        AppTest.waitUntil(() -> dialogText().contains(done));
        // After the link has been followed, the server's login answer reports the account as
        // enabled.
        assertTrue(serverPost("loginUser.php", "username", name, "password", "pwd123").contains("\"Enabled\":true"));
    }

    @Test
    public void resendTheConfirmation() throws Exception {
        String name = newName();
        registerOnServer(name);
        loginScreen().ResendConfirmCode(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.tv_username_or_email)).setText(name);
        dialog.findViewById(R.id.button_send_forget_password).performClick();
        // The app's answer dialog shows the e-mail address the mail was sent to.
        AppTest.waitUntil(() -> dialogText().contains(name + "@example.com"));
        int mails = 0;
        // Counts the confirmation mails logged for this user: one from registration plus one from
        // the resend gives 2.
        for (Map<String, String> m : AppTestRunner.APP_SERVER.mails())
            if (m.get("user").equals(name) && m.get("kind").equals("confirm")) mails++;
        assertEquals(2, mails);
    }

    @Test
    public void logInAndOut() {
        User.LogoutFromSharedSetting();
        LoginActivity login = loginScreen();
        assertEquals(View.VISIBLE, login.findViewById(R.id.layout_login).getVisibility());

        type(login, R.id.et_username, "lucia");
        type(login, R.id.et_password, "wrong");
        login.doLogin(null);
        AppTest.waitUntil(() -> login.findViewById(R.id.tv_error).getVisibility() == View.VISIBLE);
        // A wrong password shows the server's error text and leaves no user stored.
        assertEquals("Username o password non corretti.", text(login, R.id.tv_error));
        assertNull(User.LoadUserInSharedSettings());

        // Only the password is retyped; the username field still holds lucia.
        type(login, R.id.et_password, "lucia123");
        login.doLogin(null);
        // A successful login swaps the login layout for the profile layout and shows a welcome
        // toast that names the user.
        AppTest.waitUntil(() -> login.findViewById(R.id.layout_profile).getVisibility() == View.VISIBLE);
        assertEquals("lucia", text(login, R.id.tv_profile_username));
        assertEquals(String.format(login.getString(R.string.login_welcome), "lucia"), ShadowToast.getTextOfLatestToast());
        assertEquals("lucia@example.com", text(login, R.id.tv_profile_email));

        // The checks after Logout run without waiting on the looper, so it has to switch layouts
        // and clear the stored user at once.
        login.Logout(null);
        assertEquals(View.VISIBLE, login.findViewById(R.id.layout_login).getVisibility());
        assertNull(User.LoadUserInSharedSettings());
    }

    /** The main screen as the launcher or a link opens it, past its permissions and first installation. */
    static EmozioniInApneaActivity mainScreen(Intent intent) {
        EmozioniInApneaActivity main = Robolectric.buildActivity(EmozioniInApneaActivity.class, intent).setup().get();
        // Grants every permission the main screen asked for when it was created.
        AppTest.answerPermissions(main, true);
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); // the permission request
        // An adapter on the pager is taken as the sign that start-up has finished.
        AppTest.waitUntil(() -> ((ViewPager) main.findViewById(R.id.view_pager)).getAdapter() != null);
        return main;
    }

    /** The login screen, from the main screen's drawer. */
    static LoginActivity loginScreen() {
        // A null intent starts the main screen as the launcher would.
        EmozioniInApneaActivity main = mainScreen(null);
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Choosing the nav_register drawer item asks the host to start LoginActivity.
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_register));
        return AppTest.startNext(LoginActivity.class);
    }

    static String newName() {
        // Base 36 keeps the name short. For example, 1295 nanoseconds would give "zz", so the name
        // would be "tzz".
        return "t" + Long.toString(System.nanoTime(), 36);
    }

    static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The texts of the dialog shown last, "" when none is showing. */
    static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dialog that is the latest but no longer showing counts as none, so a wait does not
        // match stale text.
        return d == null || !d.isShowing() ? "" : AppTest.texts(d.getWindow().getDecorView());
    }

    /** A new unconfirmed account, made straight on the server (password pwd123). */
    static void registerOnServer(String name) throws Exception {
        String answer = serverPost("register_user.php", "username", name, "password", "pwd123",
                "email", name + "@example.com", "validator", "false");
        // The answer text doubles as the failure message, so a refused registration shows what the
        // server said.
        assertTrue(answer, answer.contains("\"saved\":true"));
    }

    /** One multipart POST to a page of the server, with a small file part as registration wants. */
    static String serverPost(String page, String... kv) throws Exception {
        // Values are written raw between boundary lines, so none of them may contain this boundary
        // text.
        String b = "t7a-boundary";
        StringBuilder s = new StringBuilder();
        // kv alternates field names and values. An odd count would make kv[i + 1] run past the end
        // of the array.
        for (int i = 0; i < kv.length; i += 2)
            s.append("--").append(b).append("\r\nContent-Disposition: form-data; name=\"").append(kv[i])
                    .append("\"\r\n\r\n").append(kv[i + 1]).append("\r\n");
        // Every post ends with a file part named uploadedfile whose content is the word image,
        // followed by the closing boundary with two trailing dashes.
        s.append("--").append(b).append("\r\nContent-Disposition: form-data; name=\"uploadedfile\"; filename=\"a.jpg\"\r\n\r\n")
                .append("image\r\n--").append(b).append("--\r\n");
        HttpURLConnection c = (HttpURLConnection) new URL(AppTestRunner.APP_SERVER.baseUrl() + page).openConnection();
        // With output enabled and no method set, HttpURLConnection sends the written body as a
        // POST.
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
        c.getOutputStream().write(s.toString().getBytes(StandardCharsets.UTF_8));
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // body. An empty body would make it throw NoSuchElementException.
            return in.useDelimiter("\\A").next();
        }
    }

    /** The user picks an 800x600 image from the gallery for the profile picture. */
    private static void pickGalleryImage(RegisterActivity reg, String fileName) throws Exception {
        // Tapping the profile image opens a chooser dialog, and its gallery entry starts the pick
        // request.
        reg.findViewById(R.id.profile_image).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_gallery).performClick();
        Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        File png = new File(reg.getCacheDir(), fileName);
        // A blank 800x600 RGB image, wider than tall, saved as PNG in the activity's cache
        // directory.
        ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "png", png);
        // Delivers the file's URI as the OK result of the pick request, as the system would after
        // the person chose it.
        shadowOf(reg).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
    }
}

/*
 * Drives a freshly registered user through the profile editor: password change, a gallery picture
 * turned right, setting and deleting a position, the notification screen, then account deletion,
 * checking each result on the app server. A second test checks the notification switches against
 * the settings keys they write, and a third that a gallery result without a file path still sends
 * the picture already shown. Helpers register a confirmed user with a multipart POST and the
 * mailed link, log in through the main screen, and build a 60x40 PNG. They also read server pages
 * and hand activity results back as the system would.
 */
package water.maken.emozioni;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import testsupport.AppTestRunner;
import water.maken.AppTest;
import water.maken.constats.Constats;
import water.maken.model.Token;
import water.maken.model.User;
import water.maken.tools.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class ProfileEditTest {

    @Test
    public void editProfileImagePasswordPositionThenDeleteAccount() throws Exception {
        // A new user per run means deleting it at the end touches no other test's data; its
        // password equals its name.
        String name = newUser();
        loginAs(name, name).findViewById(R.id.bb_user).performClick();
        // The stored user's id is used to query the server's getUser page below.
        int id = User.LoadUserInSharedSettings().getId();
        // EditProfile is called directly with a null view, as its tap handler would be.
        AppTest.startNext(LoginActivity.class).EditProfile(null);
        EditUserActivity edit = AppTest.startNext(EditUserActivity.class);

        // a new password under three characters is refused, then a good one is stored
        setPasswords(edit, name, "ab");
        // The button must be visible before it is tapped, since performClick fires the listener
        // even on a hidden view.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.btn_update_user_password).getVisibility());
        edit.findViewById(R.id.btn_update_user_password).performClick();
        // "ab", two characters, is refused at once with the minimum-length dialog, before any
        // server call.
        assertEquals(edit.getString(R.string.password_min_length), lastDialogMessage());
        setPasswords(edit, name, "abc");
        edit.findViewById(R.id.btn_update_user_password).performClick();
        AppTest.waitUntil(() -> edit.getString(R.string.ok_update_user_password).equals(lastDialogMessage()));
        // Logging in with "abc" on the server's own page proves the new password was stored.
        assertTrue(server("loginUser.php?username=" + name + "&password=abc").contains("\"login\":true"));

        // a 60x40 picture from the gallery, turned right, comes back from the server as 40x60
        edit.findViewById(R.id.profile_image).performClick();
        // Choosing the gallery starts an activity for a result, which returnResult answers below.
        ShadowDialog.getLatestDialog().findViewById(R.id.img_gallery).performClick();
        // Writing the PNG to the cache dir and passing a file Uri gives the screen a real file
        // path to read.
        File picture = new File(edit.getCacheDir(), "gallery.png");
        try (OutputStream out = new FileOutputStream(picture)) {
            out.write(png());
        }
        returnResult(edit, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // One right turn before upload makes the sent picture 40 wide and 60 tall.
        edit.findViewById(R.id.bt_rotate_right).performClick();
        edit.findViewById(R.id.btn_update_user_image).performClick();
        assertTheTurnedPictureWasSent(edit);

        // a new position (as SetPositionActivity returns it), then deleted on SetPositionActivity
        edit.UpdateUserPosition(null);
        returnResult(edit, Activity.RESULT_OK, new Intent().putExtra("lat", "43.5").putExtra("lon", "10.25"));
        // The server must now report GeoPos with the same numbers, 43.5 and 10.25.
        AppTest.waitUntil(() -> server("getUser.php?id_user=" + id).contains("\"GeoPos\":{\"Lat\":43.5,\"Lng\":10.25}"));
        assertEquals(View.VISIBLE, edit.findViewById(R.id.layout_map).getVisibility());
        edit.UpdateUserPosition(null);
        // The request is peeked, not removed, so startNext can still build the real position
        // screen from it.
        Intent asked = shadowOf(edit).peekNextStartedActivityForResult().intent;
        SetPositionActivity position = AppTest.startNext(SetPositionActivity.class);
        position.DeletePosition(null);
        // DeletePosition and Exit set the position screen's result, which is then handed back to
        // the editor under the original request.
        position.Exit(null);
        shadowOf(edit).receiveResult(asked, shadowOf(position).getResultCode(), shadowOf(position).getResultIntent());
        // After the deletion the server's user has no GeoPos at all and the editor hides its map.
        AppTest.waitUntil(() -> !server("getUser.php?id_user=" + id).contains("GeoPos"));
        AppTest.waitUntil(() -> edit.findViewById(R.id.layout_map).getVisibility() == View.GONE);

        edit.UpdateUserNotification(null);
        // startNext is expected to find the notification screen the editor started.
        AppTest.startNext(NotificationSettings.class);

        edit.deleteUser(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirmed deletion clears the local sync state, and the app returns to the main
        // screen.
        AppTest.waitUntil(() -> !User.isUserSync());
        AppTest.startNext(EmozioniInApneaActivity.class);
        // The deleted account can no longer log in with its last password.
        assertTrue(server("loginUser.php?username=" + name + "&password=abc").contains("\"login\":false"));
    }

    @Test
    public void notificationSettingsSwitchesWriteTheKeysThePushServiceReads() {
        EmozioniInApneaActivity main = Robolectric.buildActivity(EmozioniInApneaActivity.class).setup().get();
        NavigationView drawer = main.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_notification_settings, 0);
        NotificationSettings screen = AppTest.startNext(NotificationSettings.class);
        // Each pair holds a switch id and the string resource naming the settings key that switch
        // writes.
        int[][] switches = {{R.id.sw_notify_new_post, R.string.key_notification_on_new_post},
                {R.id.sw_notify_comment_on_my_post, R.string.key_notification_on_comment_on_my_post},
                {R.id.sw_notify_comment_on_written_post, R.string.key_notification_on_comment_on_written_post},
                {R.id.sw_notify_vote_on_my_post, R.string.key_notification_on_vote_on_my_post}};
        for (int[] pair : switches) {
            Switch sw = screen.findViewById(pair[0]);
            // An absent key reads as true, the same default the switch is checked against.
            boolean before = Settings.getIstance().getBoolean(pair[1], true);
            assertEquals(before, sw.isChecked());
            sw.performClick();
            assertEquals(!before, Settings.getIstance().getBoolean(pair[1], true));
            // A newly built screen must show the stored value, proving the change was persisted
            // and not just shown.
            assertEquals(!before, ((Switch) Robolectric.buildActivity(NotificationSettings.class).setup().get()
                    .findViewById(pair[0])).isChecked());
            // The second tap restores the original value so later tests see the settings
            // unchanged.
            sw.performClick();
        }
    }

    /** A gallery image without a file path is refused; the picture shown, turned right, is still the one sent. */
    @Test
    public void aGalleryImageWithoutAPathKeepsTheTurnedPicture() throws Exception {
        String name = newUser();
        loginAs(name, name).findViewById(R.id.bb_user).performClick();
        AppTest.startNext(LoginActivity.class).EditProfile(null);
        EditUserActivity edit = AppTest.startNext(EditUserActivity.class);
        // The registered picture is the 60x40 PNG from newUser, so after this right turn the
        // stored image must be 40x60 even though the gallery pick that follows fails.
        edit.findViewById(R.id.bt_rotate_right).performClick();
        edit.findViewById(R.id.profile_image).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.img_gallery).performClick();
        // A content Uri names no file, which is the case the screen refuses.
        returnResult(edit, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        edit.findViewById(R.id.btn_update_user_image).performClick();
        assertTheTurnedPictureWasSent(edit);
    }

    // ---- helpers ----

    /** Logs in from the main screen's user button, on a token the app got from the server; back on the main screen. */
    static EmozioniInApneaActivity loginAs(String name, String password) {
        // Network-state and storage permissions are granted so the app can go online and write the
        // user's picture.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EmozioniInApneaActivity main = Robolectric.buildActivity(EmozioniInApneaActivity.class).setup().get();
        // The app fetches its token at startup; login needs it, so the test waits for it.
        AppTest.waitUntil(() -> Token.getToken() != null);
        main.findViewById(R.id.bb_user).performClick();
        LoginActivity login = AppTest.startNext(LoginActivity.class);
        // Any user left logged in by an earlier step is logged out first, so the login form is
        // shown and used.
        if (User.isUserSync()) {
            login.Logout(null);
        }
        ((EditText) login.findViewById(R.id.et_username)).setText(name);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        new File(Constats.LOGGED_USER_IMAGE_PATH).delete(); // so the wait below is for this user's picture
        login.doLogin(null);
        // Login ends only when the user is synced and its picture file exists again.
        AppTest.waitUntil(() -> User.isUserSync() && new File(Constats.LOGGED_USER_IMAGE_PATH).exists());
        assertEquals(name, User.LoadUserInSharedSettings().getUsername());
        // The login screen is closed and the main screen returned for further taps.
        login.finish();
        return main;
    }

    /** A confirmed user of its own on the server stand-in (password = name), with a picture and a position. */
    static String newUser() throws Exception {
        // The name is "t7u" plus the last nine digits of nanoTime: 12345678901234 gives
        // "t7u678901234", so repeated calls very likely get different names.
        String name = "t7u" + System.nanoTime() % 1000000000L, b = "t7bBoundary";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Fields are listed as name and value pairs, read two at a time by the loop below.
        String[] fields = {"username", name, "password", name, "email", name + "@example.com", "validator", "false",
                "lat", "44.1", "lon", "9.8"};
        for (int i = 0; i < fields.length; i += 2) {
            // Each part is a boundary line, a Content-Disposition header, a blank line, then the
            // value and CRLF.
            body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n"
                    + fields[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        // The file part adds a filename and an image/png type; the closing boundary after it ends
        // with "--".
        body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"uploadedfile\"; filename=\"a.png\"\r\n"
                + "Content-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(png());
        body.write(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpURLConnection c = (HttpURLConnection) new URL(AppTestRunner.APP_SERVER.baseUrl() + "register_user.php").openConnection();
        c.setDoOutput(true);
        // The boundary in the header must match the one used in the body for the server to split
        // the parts.
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
        c.getOutputStream().write(body.toByteArray());
        // Reading the reply sends the request; the server must answer with saved set to true.
        assertTrue(new String(read(c.getInputStream()), StandardCharsets.UTF_8).contains("\"saved\":true"));
        // Opening the last link the server mailed to this name confirms the account, so it can log
        // in.
        read(new URL(AppTestRunner.APP_SERVER.lastMailLink(name)).openStream());
        return name;
    }

    static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank ARGB bitmap compressed as PNG at quality 100; only its 60x40 size matters to the
        // tests.
        Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * IOException is rethrown as AssertionError so the method can be called inside waitUntil
     * lambdas, which cannot throw checked exceptions.
     */
    static String server(String pageAndQuery) {
        try {
            return new String(read(new URL(AppTestRunner.APP_SERVER.baseUrl() + pageAndQuery).openStream()), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The 60x40 picture, turned right, is the one the server took and the app stored. */
    private static void assertTheTurnedPictureWasSent(EditUserActivity edit) {
        AppTest.waitUntil(() -> edit.getString(R.string.ok_update_user_image).equals(lastDialogMessage()));
        BitmapFactory.Options size = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the stored file's size without decoding its pixels.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(Constats.LOGGED_USER_IMAGE_PATH, size);
        // 40 by 60 is the 60x40 picture turned a quarter turn.
        assertEquals(40, size.outWidth);
        assertEquals(60, size.outHeight);
    }

    private static byte[] read(InputStream in) throws java.io.IOException {
        // The stream passed in is closed here once fully read.
        try (InputStream i = in) {
            return i.readAllBytes();
        }
    }

    private static void setPasswords(EditUserActivity edit, String current, String fresh) {
        ((EditText) edit.findViewById(R.id.et_current_password)).setText(current);
        ((EditText) edit.findViewById(R.id.et_new_password)).setText(fresh);
        ((EditText) edit.findViewById(R.id.et_repeat_new_password)).setText(fresh);
    }

    /** The result of the activity the screen started for a result last, handed back as the host would. */
    static void returnResult(Activity activity, int code, Intent data) {
        // getNextStartedActivityForResult removes the request from the queue, so each call answers
        // the next pending one; receiveResult delivers the result to it.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(asked.intent, code, data);
    }

    static String lastDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null while no dialog has been shown, so callers can poll before one exists.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }
}

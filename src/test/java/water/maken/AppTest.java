package water.maken;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import water.maken.emozioni.LoginActivity;
import water.maken.emozioni.R;
import water.maken.emozioni.ViewPostActivity;
import water.maken.model.Token;
import water.maken.model.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** What the tests need of the host: running the main looper while the network answers, starting activities. */
public final class AppTest {

    private AppTest() {
    }

    /** Runs the main looper, with the clock, until the condition holds (15 s of real time at most). */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the activity that the app asked for last, as the host would. */
    public static <T extends Activity> T startNext(Class<T> expected) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** The system's permission dialog: the person allows or denies all that the activity asked for last. */
    public static void answerPermissions(Activity activity, boolean allow) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertNotNull("no permission asked", asked);
        int[] results = new int[asked.requestedPermissions.length];
        if (allow) {
            shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
    }

    /** Logs in through the login screen, with a token of its own. */
    public static void logIn(String username, String password) {
        Token.saveToken(UUID.randomUUID().toString());
        User.LogoutFromSharedSetting();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_username)).setText(username);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.doLogin(null);
        waitUntil(User::isUserSync);
        assertEquals(username, User.LoadUserInSharedSettings().getUsername());
    }

    /** Opens a post as the post list does, once the server has answered. */
    public static ViewPostActivity openPost(int id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewPostActivity.class).putExtra("id_post", id);
        ViewPostActivity post = Robolectric.buildActivity(ViewPostActivity.class, intent).setup().get();
        TextView title = post.findViewById(R.id.tv_post_title);
        waitUntil(() -> title.getText().length() > 0);
        return post;
    }

    /** The texts a person sees in the view tree. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                out.append(texts(group.getChildAt(i)));
            }
        }
        return out.toString();
    }
}

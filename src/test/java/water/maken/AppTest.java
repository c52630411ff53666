package water.maken;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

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

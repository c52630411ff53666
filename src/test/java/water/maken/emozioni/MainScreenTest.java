/*
 * Robolectric tests of how the app opens. The splash screen must start another activity, which the
 * test then takes as the main screen. At setup the main screen requests the network-state and
 * storage permissions, and refusing them must show the permissions-fault text.
 */
package water.maken.emozioni;

import android.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import testsupport.AppTestRunner;
import water.maken.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class MainScreenTest {

    @Test
    public void splashHandsOverToTheMainScreen() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The splash starts its successor asynchronously, so the test waits until an activity has
        // been started before taking it as the main screen.
        AppTest.waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        AppTest.startNext(EmozioniInApneaActivity.class);
    }

    @Test
    public void deniedPermissionShowsThePermissionsSnackbar() {
        EmozioniInApneaActivity main = Robolectric.buildActivity(EmozioniInApneaActivity.class).setup().get();
        // Both permissions are expected in a single request, in exactly this order.
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));

        AppTest.answerPermissions(main, false);
        String fault = main.getString(R.string.permissions_fault);
        // The fault string is read from resources and then searched for among all texts under the
        // decor view.
        AppTest.waitUntil(() -> AppTest.texts(main.getWindow().getDecorView()).contains(fault));
    }
}

/*
 * Tests the ads-provider choice and AdMob consent dialogs, each opened from the main screen's
 * navigation drawer. Choosing ZenveBex asks for a permission: a refusal leaves Save disabled, and
 * an approval lets Save store the provider in Settings, start SplashActivity and finish the main
 * screen. Choosing AdMob while consent is UNKNOWN leads to a consent dialog tagged "dialog", and
 * its answers set both the ADMOB_PERSONALIZED setting and the consent library's status.
 * openFromDrawer fires a menu item, runs the main looper until the dialog fragment is committed
 * and shown, and returns its view.
 */
package water.maken.tools.ads;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import testsupport.AppTestRunner;
import water.maken.AppTest;
import water.maken.emozioni.EmozioniInApneaActivity;
import water.maken.emozioni.R;
import water.maken.emozioni.SplashActivity;
import water.maken.tools.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class AdsChoiceTest {

    /** The provider is kept across tests; the others start the app with AdMob. */
    @After
    public void backToAdMob() {
        // Runs even when a test fails, so a ZenveBex choice never reaches later tests.
        AdsProvider.getInstance().setProvider(EAdsProvider.AdMob);
    }

    @Test
    public void zenveBexNeedsTheLocationPermissionThenRelaunchesTheApp() {
        EmozioniInApneaActivity main = mainScreen();
        View choice = openFromDrawer(main, R.id.nav_ads_choice, "AdsProvideChoice");
        TextView zenveBex = choice.findViewById(R.id.tv_choice_zenvebex);
        zenveBex.performClick();
        AppTest.answerPermissions(main, false);
        // A refused permission leaves the option with its plain button_choice background and Save
        // disabled, so nothing can be saved yet.
        assertEquals(R.drawable.button_choice, shadowOf(zenveBex.getBackground()).getCreatedFromResId());
        assertFalse(choice.findViewById(R.id.btn_save).isEnabled());

        // AppTest.answerPermissions leaves the platform's request pending, so the second try is on a new main screen
        main = mainScreen();
        choice = openFromDrawer(main, R.id.nav_ads_choice, "AdsProvideChoice");
        choice.findViewById(R.id.tv_choice_zenvebex).performClick();
        AppTest.answerPermissions(main, true);
        assertTrue(choice.findViewById(R.id.btn_save).isEnabled());
        choice.findViewById(R.id.btn_save).performClick();
        assertTrue(AdsProvider.getInstance().isProviderZenveBex());
        // The stored value must be ZenveBex's id, and the default of 0 makes a missing key fail
        // the check.
        assertEquals(EAdsProvider.ZenveBex.getId(), Settings.getIstance().getInt("ads_providerKey", 0));
        assertTrue(Settings.getIstance().getBoolean("userChoiceDoneKey", false));
        // getNextStartedActivity takes the restart intent that Save issued, before checking that
        // the old main screen is finishing.
        Intent relaunch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void adMobAsksForConsentAndTheConsentDialogStoresTheAnswer() {
        EmozioniInApneaActivity main = mainScreen();
        // Sets the status to UNKNOWN so that choosing AdMob must go on to ask for consent.
        ConsentInformation.getInstance(main).setConsentStatus(ConsentStatus.UNKNOWN);
        View choice = openFromDrawer(main, R.id.nav_ads_choice, "AdsProvideChoice");
        choice.findViewById(R.id.tv_choice_admob).performClick();
        choice.findViewById(R.id.btn_save).performClick();
        assertTrue(AdsProvider.getInstance().isProviderAdbMob());
        assertTrue(Settings.getIstance().getBoolean("userChoiceDoneKey", false));

        // The consent dialog appears only after a callback posted to the main looper, so the test
        // polls for it.
        AppTest.waitUntil(() -> dialogView(main, "dialog") != null);
        dialogView(main, "dialog").findViewById(R.id.btn_yes_personalized).performClick();
        assertTrue(Settings.getIstance().getBoolean("ADMOB_PERSONALIZED", false));
        assertEquals(ConsentStatus.PERSONALIZED, ConsentInformation.getInstance(main).getConsentStatus());

        // The consent menu item reopens the same "dialog" fragment, so the user can change an
        // earlier answer.
        openFromDrawer(main, R.id.nav_ads_consent, "dialog").findViewById(R.id.btn_no_personalized).performClick();
        // The default is true, so this check passes only if false was actually stored.
        assertFalse(Settings.getIstance().getBoolean("ADMOB_PERSONALIZED", true));
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(main).getConsentStatus());
    }

    /** The main screen, its own start-up permissions already allowed. */
    private static EmozioniInApneaActivity mainScreen() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(EmozioniInApneaActivity.class).setup().get();
    }

    private static View openFromDrawer(EmozioniInApneaActivity main, int item, String tag) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // Showing a DialogFragment is a posted fragment transaction, so the looper must run before
        // findFragmentByTag can see it.
        shadowOf(Looper.getMainLooper()).idle();
        View view = dialogView(main, tag);
        assertTrue(((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().isShowing());
        return view;
    }

    private static View dialogView(EmozioniInApneaActivity main, String tag) {
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
        // A fragment that is being removed counts as absent, so a dialog on its way out never
        // satisfies the waitUntil above.
        return dialog == null || dialog.isRemoving() ? null : dialog.getView();
    }
}

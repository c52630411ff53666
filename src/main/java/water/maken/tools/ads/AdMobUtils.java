/*
 * Holds one process-wide interstitial ad. initialize builds the ad request from the stored
 * consent, attaches an AdMobAdListener and starts loading. showInterstitial then shows the loaded
 * ad on every third eligible call. The caller's callback runs at once when no ad is shown, or from
 * the listener when a shown ad closes.
 */
package water.maken.tools.ads;

import android.content.Context;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import water.maken.emozioni.R;
import water.maken.tools.Settings;

public class AdMobUtils extends AdListener {


    public final static boolean DEBUG = false;
    public final static boolean ENABLED = false;
    private static final String ADMOB_CONSENT_KEY = "ADMOB_PERSONALIZED";
    public static Context context;
    public static AdMobUtils instance;
    private InterstitialAd mInterstitialAd;
    boolean interstitialReady;
    private AdRequest adRequest = null;
    private final int FREQUENCY = 3;
    private int counter = 0;
    /**
     * Callback of the latest showInterstitial call that showed an ad; AdMobAdListener reads it
     * when that ad closes.
     */
    AdMobInterstitialListner listner;

    public static void initialize(Context c) {

        // Each call replaces the instance, so the frequency counter and the ready flag start over.
        instance = new AdMobUtils();
        AdMobUtils.context = c;

        // Initialize ad mob
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

        // If we have personalized set to false
        if (!Settings.getIstance().getBoolean(ADMOB_CONSENT_KEY, false)) {
            // Without stored personalized consent, the request asks AdMob for non-personalized ads
            // through the npa extra.
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }

        instance.adRequest = adRequestBuilder.build();
        instance.mInterstitialAd = new InterstitialAd(c);
        instance.mInterstitialAd.setAdUnitId(c.getString(R.string.ads_interstitial_id));
        instance.mInterstitialAd.setAdListener(new AdMobAdListener(instance));
        instance.refreshAds();
    }

    public static void updateUserConsent(Context c, boolean consent) {
        Settings.getIstance().setBoolean(ADMOB_CONSENT_KEY, consent);
        // Reinitializing rebuilds the ad request, so the new consent applies to the next load.
        initialize(c);
    }

    public static AdMobUtils getInstance() {
        return instance;
    }

    public interface AdMobInterstitialListner {
        void onInterstitialClosed();
    }


    final void refreshAds() {
        mInterstitialAd.loadAd(adRequest);
    }

    public void showInterstitial(AdMobInterstitialListner l) {

        // If I need to show AdMob
        if (!AdsProvider.getInstance().isProviderAdbMob()) {
            if (l != null)
                l.onInterstitialClosed();
            return;
        }

        // If we don't reach frequency
        int aux = counter % FREQUENCY;
        if (aux != 0) {
            counter++;
            if (l != null)
                l.onInterstitialClosed();

            return;
        }

        // We are ready
        if (interstitialReady) {
            listner = l;
            mInterstitialAd.show();
            counter++;
            return;
        }

        // The ad is not loaded yet, so counter stays unchanged and the next call tries to show
        // again.
        if (l != null)
            l.onInterstitialClosed();
    }
}

/*
 * Relays interstitial ad events to its AdMobUtils: a finished load marks the ad ready, and a close
 * notifies the caller and starts loading the next ad.
 */
package water.maken.tools.ads;

import com.google.android.gms.ads.AdListener;

class AdMobAdListener extends AdListener {

    final AdMobUtils adMobUtils;

    AdMobAdListener(AdMobUtils utils) {
        super();
        adMobUtils = utils;
    }

    @Override
    public void onAdLoaded() {
        super.onAdLoaded();
        adMobUtils.interstitialReady = true;
    }


    @Override
    public void onAdClosed() {
        if (adMobUtils.listner != null)
            adMobUtils.listner.onInterstitialClosed();
        adMobUtils.interstitialReady = false;
        adMobUtils.refreshAds();
    }
}

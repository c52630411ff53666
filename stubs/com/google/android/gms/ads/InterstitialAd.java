// Stand-in for Google Mobile Ads interstitials: there is no ad service here, so no ad is ever loaded or shown.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

    private String adUnitId;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** No ad is ever loaded, so the listener is never called. */
    public void setAdListener(AdListener listener) {
    }

    /** There is no ad service to load from. */
    public void loadAd(AdRequest request) {
    }

    /** Nothing was loaded, so there is nothing to show. */
    public void show() {
    }
}

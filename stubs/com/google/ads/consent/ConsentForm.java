// Stand-in for the Google consent library's consent form: there is no form page here, so load() reports an
// error on the main looper.
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;

public class ConsentForm {

    private final ConsentFormListener listener;

    private ConsentForm(ConsentFormListener listener) {
        this.listener = listener;
    }

    public void load() {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onConsentFormError("consent form unavailable"));
        }
    }

    /** Never loaded, so never shown. */
    public void show() {
    }

    public static class Builder {

        private ConsentFormListener listener;

        public Builder(Context context, URL privacyUrl) {
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(listener);
        }
    }
}

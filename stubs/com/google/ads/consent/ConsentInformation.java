// Stand-in for the Google consent library: the status is the one last set (UNKNOWN at first), kept in
// SharedPreferences; with no location service the request location counts as unknown.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {

    private final SharedPreferences preferences;

    private ConsentInformation(Context context) {
        preferences = context.getSharedPreferences("com.google.ads.consent", Context.MODE_PRIVATE);
    }

    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context);
    }

    /** Reports the stored status on the main looper. */
    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentInfoUpdated(getConsentStatus()));
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }

    public ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(preferences.getString("status", ConsentStatus.UNKNOWN.name()));
    }

    public void setConsentStatus(ConsentStatus status) {
        preferences.edit().putString("status", status.name()).apply();
    }
}

// Stand-in for the YouTube Android Player API's intents helper: reads the installed YouTube app's version.
package com.google.android.youtube.player;

import android.content.Context;
import android.content.pm.PackageManager;

public final class YouTubeIntents {

    /** Null when the YouTube app is not installed. */
    public static String getInstalledYouTubeVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo("com.google.android.youtube", 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}

// Stand-in for the YouTube Android Player API: initialization outcomes (the stand-in player always succeeds).
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.Dialog;

public enum YouTubeInitializationResult {
    SUCCESS;

    public boolean isUserRecoverableError() {
        return false;
    }

    /** Only recoverable errors have a dialog. */
    public Dialog getErrorDialog(Activity activity, int requestCode) {
        return null;
    }
}

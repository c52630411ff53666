// Stand-in for Google Play services availability: the services here are the in-process stand-ins, always there.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** Only an error code has a dialog, and the stand-ins report none. */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return null;
    }
}

/*
 * Queries the connectivity and telephony services: whether an active network is available and
 * connected, and the carrier name.
 */
package com.zenvebex.proximity.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.util.Log;

public final class NetworkUtils {

    private NetworkUtils() {
    }

    public static boolean isNetworkAvailable( Context context ) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );

        boolean result = false;
        try {
            // Requires an active network that is both available and connected;
            // getActiveNetworkInfo is fetched again for each check.
            result = connectivityManager.getActiveNetworkInfo() != null
                    && connectivityManager.getActiveNetworkInfo().isAvailable()
                    && connectivityManager.getActiveNetworkInfo().isConnected();
        } catch ( Exception e ) {
            Log.e( "NetworkUtils", "isNetworkAvailable :" + e.getLocalizedMessage(), e );
            // Any exception, including one from a null ConnectivityManager, is logged and reported
            // as a usable network.
            result = true;
        }
        return result;
    }

    @Nullable
    public static String getCarrierName(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if(telephonyManager != null) {
            // Null only when there is no telephony service.
            return telephonyManager.getNetworkOperatorName();
        }
        return null;
    }
}

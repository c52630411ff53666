/*
 * Thin static front over android.util.Log that puts every message under one tag. v and d ask
 * ProximitySDK.isDebug on each call, so a change of debug mode applies from the next line; i, w
 * and both e overloads pass straight to Log.
 */
package com.zenvebex.proximity.util;

import android.util.Log;

import com.zenvebex.proximity.ProximitySDK;

/**
 * SDK log. Verbose and debug lines are written only in debug mode.
 */
public final class Logger {

    private static final String TAG = "ProximitySDK";

    private Logger() {
    }

    public static void v(String message) {
        if (ProximitySDK.isDebug()) {
            Log.v(TAG, message);
        }
    }

    public static void d(String message) {
        if (ProximitySDK.isDebug()) {
            Log.d(TAG, message);
        }
    }

    public static void i(String message) {
        Log.i(TAG, message);
    }

    public static void w(String message) {
        Log.w(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void e(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }
}

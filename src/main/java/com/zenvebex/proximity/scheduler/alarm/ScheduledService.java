/*
 * Runs the SDK's periodic maintenance when a scheduled intent arrives. onHandleIntent matches the
 * intent's action against six action strings and makes one or more manager calls obtained through
 * Factory: refresh configuration, send traces, start a Wi-Fi scan, refresh place status, clean up
 * stored data, or end forced foreground mode. IntentService hands intents over one at a time on
 * its worker thread, so these calls run off the main thread and never overlap within this service.
 * Nothing runs until ProximitySDK reports it is initialized.
 */
package com.zenvebex.proximity.scheduler.alarm;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.zenvebex.proximity.ProximitySDK;
import com.zenvebex.proximity.manager.Factory;
import com.zenvebex.proximity.service.ForegroundService;
import com.zenvebex.proximity.util.Logger;

/**
 * Executes scheduled operations
 *
 */
@TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
public class ScheduledService extends IntentService {

    /**
     * Action strings matched in onHandleIntent. An intent whose action is unknown or absent falls
     * through every branch and does nothing, so the scheduling side must use these values exactly.
     */
    public static final String ACTION_CONFIGURATION_UPDATE = "com.zenvebex.proximity.intent.action.CONFIGURATION_UPDATE";
    public static final String ACTION_TRACES_SEND = "com.zenvebex.proximity.intent.action.TRACES_SEND";
    public static final String ACTION_WIFISCAN_START = "com.zenvebex.proximity.intent.action.WIFISCAN_START";
    public static final String ACTION_PLACESTATUS_START = "com.zenvebex.proximity.intent.action.PLACESTATUS_START";
    public static final String ACTION_DATABASE_CLEANUP_START = "com.zenvebex.proximity.intent.action.DATABASE_CLEANUP_START";
    public static final String ACTION_FORCED_FOREGROUND_STOP = "com.zenvebex.proximity.intent.action.FORCED_FOREGROUND_STOP";

    /**
     * Public constructor
     */
    public ScheduledService() {
        // The name passed to IntentService labels its worker thread.
        super(ScheduledService.class.getSimpleName());
    }

    //region [Service methods]

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service only works through started
        // intents.
        return null;
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // Checked before logging, so an intent delivered before the SDK is set up is dropped
        // without any trace.
        if (!ProximitySDK.isInitialized()) {
            return;
        }

        Logger.d("ScheduledService.onHandleIntent : " +
                (intent != null ? intent.getAction() : " null"));
        // A null intent is logged first and then ignored.
        if (intent == null) {
            return;
        }

        String action = intent.getAction();

        if (ACTION_CONFIGURATION_UPDATE.equals(action)) {
            // Passing null means no listener hears when the update ends, so nothing here waits for
            // it.
            ProximitySDK.getInstance().updateConfiguration(null);
        } else if (ACTION_TRACES_SEND.equals(action)) {
            Factory.getTracesManager(getApplicationContext()).send(null);
        } else if (ACTION_WIFISCAN_START.equals(action)) {
            Factory.getWifiManager(getApplicationContext()).startScan();
        } else if (ACTION_PLACESTATUS_START.equals(action)) {
            Factory.getPlacesManager(getApplicationContext()).refreshPlacesStatus();
        } else if (ACTION_DATABASE_CLEANUP_START.equals(action)) {
            // Each of the four managers cleans up its own data, in the same order
            // DatabaseCleanupJob uses.
            Factory.getAdvManager(getApplicationContext()).cleanup();
            Factory.getBeaconareaManager(getApplicationContext()).cleanup();
            Factory.getBeaconsManager(getApplicationContext()).cleanup();
            Factory.getTracesManager(getApplicationContext()).cleanup();
        } else if (ACTION_FORCED_FOREGROUND_STOP.equals(action)) {
            // Forced foreground is switched off on both managers before the foreground service is
            // stopped.
            Factory.getBeaconsManager(getApplicationContext()).forceForeground(false);
            Factory.getBeaconareaManager(getApplicationContext()).forceForeground(false);
            stopService(new Intent(this, ForegroundService.class));
        }
    }

    //endregion
}

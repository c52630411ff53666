/*
 * On Android O and later, and only when the stored configuration enables it, this service moves
 * itself to the foreground with an ongoing notification, and drops that notification when it is
 * destroyed. ScheduledService stops it when it handles the forced-foreground-stop action. Binding
 * returns an empty LocalBinder.
 */
package com.zenvebex.proximity.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.RequiresApi;

import com.zenvebex.proximity.R;
import com.zenvebex.proximity.manager.Factory;
import com.zenvebex.proximity.util.NotificationUtils;

@RequiresApi(api=Build.VERSION_CODES.O)
public class ForegroundService extends Service {
    /**
     * Id passed to startForeground; another notification posted with the same id would replace
     * this one.
     */
    public static final int NOTIFICATION_ID = 6001;

    private LocalBinder binder = new LocalBinder();

    public ForegroundService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // If the configuration disables the foreground service, the service still runs, but
        // without a notification or foreground state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Factory.getStorageManager(this).getConfigurations().hasForegroundService()) {
            Notification.Builder notificationBuilder = NotificationUtils.getNotificationBuilder(getApplicationContext());
            notificationBuilder.setContentText(getString(R.string.zenvebex_notification_message));
            notificationBuilder.setOngoing(true);
            startForeground(NOTIFICATION_ID, notificationBuilder.build());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // True removes the ongoing notification together with the foreground state.
        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    //region [Binder class]

    public class LocalBinder extends Binder {
    }

    //endregion
}

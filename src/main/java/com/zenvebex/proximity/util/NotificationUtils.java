/*
 * Shared notification setup: random notification ids, and a Notification.Builder bound to the
 * single ZenvebexAdv channel on API 26 and later. The builder has public lock-screen visibility, a
 * default title from resources and the SDK's small icon. The channel is created again on every
 * getNotificationBuilder call.
 */
package com.zenvebex.proximity.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.zenvebex.proximity.R;

import java.security.SecureRandom;

public class NotificationUtils {

    private static final SecureRandom random = new SecureRandom();

    public static final String CHANNEL_ID = "ZenvebexAdv";

    private NotificationUtils() {
    }

    public static int notificationId() {
        // Any int, negative included; since the tag is constant, a repeated id would replace the
        // earlier notification.
        return random.nextInt();
    }

    public static Notification.Builder getNotificationBuilder(Context context) {

        // Creating a channel whose id already exists does not reset its user settings, so this
        // repeated call is harmless.
        createNotificationChannel(context);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //noinspection AndroidLintNewApi
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            //noinspection deprecation
            builder = new Notification.Builder(context);
        }

        // Public visibility shows the full content on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //noinspection AndroidLintNewApi
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }
        // Default title, which NotificationTask overrides when the ad has one.
        builder.setContentTitle(context.getString(R.string.zenvebex_notification_title));
        builder.setSmallIcon(R.drawable.ic_stat_zenvebex_default);
        return builder;
    }

    private static void createNotificationChannel(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Logger.d("Creating notification channel " + CHANNEL_ID);
            //noinspection AndroidLintNewApi
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID,
                    "Proximity",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }
}

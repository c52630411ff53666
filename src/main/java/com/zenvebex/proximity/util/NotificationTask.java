/*
 * Builds and posts a notification for an ad. doInBackground assembles it on a worker thread,
 * because it may download an image attachment. It sets the title and message, a tap intent for the
 * ad's content, one button per action, styling and grouping by rule id. onPostExecute posts it
 * under the shared channel tag and a random id, at once or after the ad's delay. It then reports
 * to the listener, which is called only if set before posting happens.
 */
package com.zenvebex.proximity.util;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.zenvebex.proximity.R;
import com.zenvebex.proximity.model.adv.Action;
import com.zenvebex.proximity.model.adv.Adv;
import com.zenvebex.proximity.model.adv.Attachment;
import com.zenvebex.proximity.receiver.NotificationReceiver;
import com.zenvebex.proximity.remote.task.BitmapDownloadTask;

@SuppressLint("StaticFieldLeak")
public class NotificationTask extends AsyncTask<Void, Void, Notification> {

    private final Context context;

    private final Adv adv;

    private final int notificationId;

    /**
     * Created in the constructor, so the constructing thread must have a Looper, normally the main
     * thread; delayed posts run on that thread.
     */
    private final Handler handler;

    private NotificationListener listener;

    public NotificationTask(Context context, Adv adv) {
        // Application context, so the task holds no Activity during its background work.
        this.context = context.getApplicationContext();
        // One random id per task, shared by the content intent, every action intent and the posted
        // notification.
        this.notificationId = NotificationUtils.notificationId();
        this.adv = adv;
        this.handler = new Handler();
    }

    @Override
    protected Notification doInBackground(Void... params) {

        Notification.Builder builder = NotificationUtils.getNotificationBuilder(context);

        // Without an ad title, the default title set by getNotificationBuilder stays.
        if (!TextUtils.isEmpty(adv.getTitle())) {
            builder.setContentTitle(adv.getTitle());
        }
        builder.setContentText(adv.getMessage());

        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_ALL);

        builder.setContentIntent(NotificationReceiver.getPendingIntent(notificationId, context, adv, adv.getContent()));

        // Action buttons need API 16; from API 20 the Notification.Action form is used, and below
        // 16 actions are left out; icons are passed as 0.
        for (Action action : adv.getActions()) {
            PendingIntent pendingIntent = NotificationReceiver.getPendingIntent(notificationId, context, adv, action.getContent());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                builder.addAction(new Notification.Action(0, action.getText(), pendingIntent));
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                builder.addAction(0, action.getText(), pendingIntent);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Lets the full message expand; an image attachment below replaces this style.
            builder.setStyle(new Notification.BigTextStyle());
        }

        Attachment attachment = adv.getAttachment();
        // Only image attachments are downloaded, synchronously on this worker thread; when the
        // download returns null, the notification goes out without the picture.
        if ("image".equals(attachment.getType())) {
            Bitmap bitmap = BitmapDownloadTask.download(attachment.getSource());
            if (bitmap != null) {
                builder.setLargeIcon(bitmap);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // bigLargeIcon(null) hides the large icon in the expanded view, so the picture
                    // does not appear twice.
                    builder.setStyle(new Notification.BigPictureStyle()
                            .bigLargeIcon((Bitmap) null)
                            .bigPicture(bitmap));
                }
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(CompatUtils.getColor(context, R.color.zenvebex_notification_color));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            // Notifications with the same rule id are grouped together.
            builder.setGroup(adv.getRuleId());
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return builder.build();
        } else {
            //noinspection deprecation
            return builder.getNotification();
        }
    }

    @Override
    protected void onPostExecute(final Notification notification) {
        super.onPostExecute(notification);

        // The manager is fetched before the checks; a null notification or manager ends without
        // posting or calling the listener.
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notification == null) {
            return;
        }

        if (notificationManager == null) {
            return;
        }

        // Milliseconds as passed to postDelayed; zero or negative posts at once, e.g. 5000 posts
        // five seconds later on the handler's thread.
        int delay = adv.getDelay();
        if (delay > 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    // The channel id doubles as the notify tag, so tag plus random id identify
                    // this notification.
                    notificationManager.notify(NotificationUtils.CHANNEL_ID, notificationId, notification);

                    if (listener != null) {
                        listener.onCompletion(notification);
                    }
                }
            }, delay);
        } else {
            notificationManager.notify(NotificationUtils.CHANNEL_ID, notificationId, notification);

            if (listener != null) {
                listener.onCompletion(notification);
            }
        }
    }

    public void setNotificationListener(NotificationListener listener) {
        this.listener = listener;
    }

    public interface NotificationListener {

        void onCompletion(Notification notification);
    }
}

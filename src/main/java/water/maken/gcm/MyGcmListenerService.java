/*
 * Receives Firebase data messages and turns each one into a system notification. Messages with an
 * empty data map, an UNKNOWN topic, or that GCM_Message judges irrelevant to the stored user are
 * dropped. Otherwise a NotificationCompat builder is filled with the message texts. When storage
 * write permission is granted, an optional large icon and then an optional big picture are
 * downloaded into one shared temp file and decoded in turn. Every path past those checks ends in
 * completeNotification, which attaches the tap intent, picks the big-picture or big-text style and
 * posts the notification under the topic's id.
 */
package water.maken.gcm;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.util.Map;

import net_utils.maken.com.netutils.RestController;
import net_utils.maken.com.netutils.interfaces.IRestImageDownload;

import water.maken.EmozioniApplication;
import water.maken.constats.Constats;
import water.maken.emozioni.R;
import water.maken.enums.ETopics;
import water.maken.model.GCM_Message;
import water.maken.tools.Permissions;
import water.maken.tools.StringUtils;
import water.maken.tools.Tools;

/**
 * Servizio di ricezione delle notifiche Push tramite Firebase
 */
public class MyGcmListenerService extends FirebaseMessagingService {

    private static final String TAG = "MyGcmListenerService";
    /**
     * Used both by the builder on Android O and later and by the channel in
     * createNotificationChannel; the two must stay equal so O+ notifications find their channel.
     */
    private static final String DEFAULT_CHANNEL_ID = "channel_default_id";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The REST client is set up on every message, before sendNotification, because its image
        // downloads go through RestController.
        RestController.init(this, R.raw.rest, Constats.EMOZIONI_USER_AGENT);
        RestController.getSyncHttpClient();

        Map<String, String> data = remoteMessage.getData();
        String from = remoteMessage.getFrom();

        // A message with no data entries produces no notification.
        if (data.size() > 0) {
            sendNotification(data, from);
        }
    }

    /**
     * parsing e costruzione notifica
     */
    private void sendNotification(Map<String, String> data, String from) {
        // getFrom supplies the topic string that GCM_Message turns into an ETopics value; an
        // UNKNOWN topic ends processing here.
        final GCM_Message message = new GCM_Message(from, data);
        if (message.getTopic() == ETopics.UNKNOWN)
            return;

        // Muted posts, disabled settings and the user's own actions are filtered out by
        // GCM_Message's rules.
        if (!message.isNotificationRegardingMe()) {
            Log.v(TAG , "discarding notification cause is not regarding me");
            return;
        }

        // Both image downloads write to this one path, so each image must be decoded to a Bitmap
        // before the next download overwrites the file.
        final File file_temp = new File(Constats.TEMP_POST_IMAGE);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        final NotificationCompat.Builder notificationBuilder;
        // From Android O a channel id is required and priority comes from the channel's
        // importance; earlier versions set PRIORITY_HIGH on the notification itself.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            notificationBuilder = new NotificationCompat.Builder(this, DEFAULT_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_stat_logo_blu)
                    .setContentTitle(StringUtils.fromHtml(message.getContentTitle()))
                    .setContentText(StringUtils.fromHtml(message.getContentText()))
                    .setTicker(StringUtils.fromHtml(message.getTicker()))
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri);
        }else{
            notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_stat_logo_blu)
                    .setContentTitle(StringUtils.fromHtml(message.getContentTitle()))
                    .setContentText(StringUtils.fromHtml(message.getContentText()))
                    .setTicker(StringUtils.fromHtml(message.getTicker()))
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri);
        }

        // Without write permission no image is downloaded, and completeNotification falls back to
        // the big text style.
        if (!Permissions.checkPermission(new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, this)){
            completeNotification(notificationBuilder, message, false);
        } else {

            // With no large icon, go straight to the big picture download, or end the chain
            // here when there is no big image either.
            if (message.getUrl_large_icon() == null) {
                if (message.getBigImg() == null) {
                    completeNotification(notificationBuilder, message, false);
                } else {
                    retriveBigPicture(message, notificationBuilder);
                }
            } else {

                // The large icon is decoded inside this callback, before retriveBigPicture reuses
                // the same temp file. A failed download or an undecodable file leaves the icon
                // unset, and the chain carries on.
                RestController.downloadImageSync(message.getUrl_large_icon(), file_temp, new IRestImageDownload() {
                    @Override
                    public void onDownload(boolean downloaded, final String filePath) {
                        if (downloaded) {
                            Bitmap icon = Tools.LoadBitmapImageRiduceMemory(EmozioniApplication.getContext(), Constats.TEMP_POST_IMAGE);
                            if (icon != null) {
                                notificationBuilder.setLargeIcon(icon);
                            }
                        }

                        if (message.getBigImg() == null) {
                            completeNotification(notificationBuilder, message, false);
                        } else {
                            retriveBigPicture(message, notificationBuilder);
                        }
                    }
                });

            }
        }
    }

    /**
     * Downloads BigImg into the shared temp file and passes on whether its picture was set.
     */
    private void retriveBigPicture(final GCM_Message message, final NotificationCompat.Builder notificationBuilder) {
        final File file_temp = new File(Constats.TEMP_POST_IMAGE);
        RestController.downloadImageSync(message.getBigImg(), file_temp, new IRestImageDownload() {
            @Override
            public void onDownload(boolean downloaded, String filePath) {
                if (downloaded) {
                    Bitmap bigImage = Tools.LoadBitmapImageRiduceMemory(EmozioniApplication.getContext(), Constats.TEMP_POST_IMAGE);
                    if (bigImage != null) {
                        notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bigImage));
                    } else {
                        downloaded = false;
                    }
                }

                // A picture that could not be decoded counts as not downloaded, so the big text
                // style is set instead.
                completeNotification(notificationBuilder, message, downloaded);
            }
        });
    }

    /**
     * On Android O and later this registers the single default channel at default importance;
     * earlier versions have no channels, so it does nothing. Creating a channel that already
     * exists with the same id does not override the user's settings for it.
     */
    private void createNotificationChannel(){
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            CharSequence name = "pesca sub default";
            String description = "canale unico per le notifiche di nuovi post / commenti / likes";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(DEFAULT_CHANNEL_ID, name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = this.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * notifica l'utente eseguendo intent di apertura del relativo post
     */
    private void completeNotification(NotificationCompat.Builder notificationBuilder, GCM_Message message, boolean downloaded) {
        // Called on every path, so the channel exists before notify.
        createNotificationChannel();
        // Without a target activity, the notification is posted with no tap action.
        if (message.getTargetActivity() != null) {

            try {
                int notificationId = message.getNotificationId();
                // The target class is loaded from its name; if it is not found, the method returns
                // and nothing is shown.
                Intent resultIntent = new Intent(this, Class.forName(message.getTargetActivity()));
                // CLEAR_TOP with SINGLE_TOP brings an existing instance of the activity to the
                // front and hands it the intent, instead of stacking a new copy.
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                // Only the NEW_POST, TEST, COMMENT and VOTE_ON_MY_POST topics add post extras;
                // other topics open the activity with none.
                message.setExtra(resultIntent, notificationId);

                // The request code is the notification id and FLAG_UPDATE_CURRENT is set, so each
                // notification id has its own PendingIntent, carrying the latest message's extras.
                PendingIntent resultPendingIntent = PendingIntent.getActivity(this, notificationId, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                notificationBuilder.setContentIntent(resultPendingIntent);
            } catch (ClassNotFoundException e) {
                return; //nn notifico
            }

        }

        // Runs when the picture download was skipped or failed, or the picture could not be decoded.
        if (!downloaded) { //senza big image si usa il testo esteso
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(StringUtils.fromHtml(message.getBigText())));
        }

        // Vibration uses the system default pattern; the sound was already set on the builder.
        notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);

        Notification notificationToNotify = notificationBuilder.build();

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // This is the same value as getNotificationId, which is used as the PendingIntent request
        // code. So two COMMENT messages share one tray entry, and the second replaces the first
        // together with its tap intent.
        int idNotification = message.getTopic().getID(); //evita push multiple ed esegue sovrascrizione
        notificationManager.notify(idNotification, notificationToNotify);
        Log.v(TAG, "NOTIFICATION NOTIFIED!");
    }
}

/*
 * Turns an incoming GCM_Message into a system notification, filtered by the user's per-type
 * preferences and grouped by a per-type counter kept in Settings. ShowNotification is the entry
 * point. It checks the preference for the message type, raises that type's counter, rewrites the
 * message as a summary once more than one is pending, and hands it to ShowNotification16 on API 16
 * and later or to ShowNotificationLegacy below. The counters persist in preferences and drive both
 * the summary text and the sound, which plays only when a type's count is exactly one.
 * CancelCurrentNotification removes a shown notification and resets its counter so the next
 * message starts again at one.
 */
package water.maken.tools;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

import water.maken.constats.Constats;
import water.maken.emozioni.EmozioniInApneaActivity;
import water.maken.emozioni.NotificationSettings;
import water.maken.emozioni.R;
import water.maken.enums.EGCM_MessageType;
import water.maken.model.GCM_Message;
import water.maken.model.User;

public class NotificationUtils {

    /**
     * Source of request codes for PendingIntents, so each notification's intents get a fresh code
     * and stay distinct from another notification's. It starts at zero, so the first code handed
     * out is 1, and it is kept only in memory.
     */
    public static AtomicInteger unique_request_code = new AtomicInteger();

    /**
     * The preference checks run before the counter is touched, so a suppressed message never
     * raises the count. VOTE and any other type skip the checks and go straight to counting.
     */
    public static void ShowNotification(Context context, GCM_Message message)
    {
        if(message.getMessage_type()== EGCM_MessageType.NEW_POST)
        {
            // A missing preference counts as enabled. When it is disabled, the notification
            // already shown under this id is removed and its counter cleared before returning.
            if(!Settings.getIstance(context).getBoolean(R.string.key_notification_on_new_post,true))
            {
                CancelCurrentNotification(context,message.getNotificationId());
                return;
            }

        }else
        if(message.getMessage_type()== EGCM_MessageType.COMMENT_ON_WRITTEN_POST)
        {
            // Comment notifications need a synced user; without one the method returns without
            // cancelling anything or changing the counter.
            if(!User.isUserSync(context))
            {
                return;
            }
            if(!Settings.getIstance(context).getBoolean(R.string.key_notification_on_comment_on_written_post,true))
            {
                CancelCurrentNotification(context,message.getNotificationId());
                return;
            }

        }else
        if(message.getMessage_type()== EGCM_MessageType.COMMENT_ON_MY_POST)
        {
            if(!User.isUserSync(context))
            {
                return;
            }
            if(!Settings.getIstance(context).getBoolean(R.string.key_notification_on_comment_on_my_post,true))
            {
                CancelCurrentNotification(context,message.getNotificationId());
                return;
            }
        }

        // The counter goes up before it is read, so the first message of a type sees 1 and the
        // third sees 3.
        handle_notification_counter(context,message.getMessage_type(),true);
        // With a count above one the message becomes a summary; a third NEW_POST, for example,
        // reads "3 post aggiunti!" under the title "Nuovi inserimenti". For a type absent from the
        // counter map the count stays 0, so this branch never runs.
        if(get_notification_counter(context,message.getMessage_type())>1)
        {
            if(message.getMessage_type()== EGCM_MessageType.NEW_POST)
            {
                message.setContentText(String.format("%d post aggiunti!",get_notification_counter(context,message.getMessage_type())));
                message.setContentTitle("Nuovi inserimenti");
            }else
            if(message.getMessage_type()== EGCM_MessageType.COMMENT_ON_WRITTEN_POST)
            {
                message.setContentText(String.format("%d commenti aggiunti a post inseriti da te",get_notification_counter(context,message.getMessage_type())));
                message.setContentTitle("Nuovi commenti inseriti");
            }else
            if(message.getMessage_type()== EGCM_MessageType.COMMENT_ON_MY_POST)
            {
                message.setContentText(String.format("%d commenti aggiunti a post a cui hai partecipato con un commento",get_notification_counter(context,message.getMessage_type())));
                message.setContentTitle("Nuovi commenti inseriti");
            }else
            if(message.getMessage_type()== EGCM_MessageType.VOTE)
            {
                message.setContentText(String.format("%d voti ricevuti",get_notification_counter(context,message.getMessage_type())));
                message.setContentTitle("Hai ricevuto nuovi voti ai tuoi post!");   //non metto big text e img
            }

            // Clearing the big text sends ShowNotification16 down the plain builder.build() path,
            // so a summary never shows the details or image of the latest message alone.
            message.setBigText(null);
            message.setUrl_large_icon(null);
            // A summary opens the main activity rather than a single post.
            message.setTargetActivity(EmozioniInApneaActivity.class.getName());
        }

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN)
        {
            ShowNotification16(context,message);
        }
        else
        {
            ShowNotificationLegacy(context,message);
        }
    }

    /**
     * Builds the notification with two actions, one opening the target and one opening
     * NotificationSettings, each launched through getActivities above EmozioniInApneaActivity so
     * that Back returns to the main activity. The expanded layout depends on the message: a big
     * picture for NEW_POST with a loadable image, otherwise big text when there is any, otherwise
     * the plain layout.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void ShowNotification16(Context context, GCM_Message message)
    {
        int notification_id = message.getNotificationId();
        int uniqueid = unique_request_code.incrementAndGet();

        Intent intent = new Intent(context, EmozioniInApneaActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Log.v("GCM","Notifica:"+message.getContentTitle());

        Intent intent_settings=null;
        Intent intent_post = null;
        if (message.getTargetActivity()!=null) {
            try {
                intent_post = new Intent(context, Class.forName(message.getTargetActivity()));
                intent_post.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                message.setExtraToIntent(intent_post, notification_id);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            // An unknown target class name means no notification is shown for this message.
            return;
        }

        }

        intent_settings = new Intent(context,NotificationSettings.class);
        message.setExtraToIntent(intent_settings,notification_id);

        // FLAG_CANCEL_CURRENT discards any earlier matching pending intent, so the extras written
        // by setExtraToIntent are the ones delivered.
        PendingIntent pendingIntentSettings = PendingIntent.getActivities(context,uniqueid,
                new Intent[]{intent,intent_settings}, PendingIntent.FLAG_CANCEL_CURRENT);

        // Without a target activity the notification opens the main activity alone.
        PendingIntent pendingIntent = PendingIntent.getActivities(context,uniqueid,
                intent_post==null ? new Intent[]{intent} : new Intent[]{intent,intent_post}, PendingIntent.FLAG_CANCEL_CURRENT);

        // Auto-cancel removes the notification when its content is tapped. Both actions are always
        // added, even when the post intent falls back to the main activity alone.
        Notification.Builder builder = new Notification.Builder(context)
                .setTicker(message.getTicker())
                .setContentTitle(message.getContentTitle())
                .setContentText(message.getContentText())
                .setSmallIcon(R.drawable.ic_stat_logo_blu)
                .setAutoCancel(true)
                .addAction(R.drawable.blank,"apri il post",pendingIntent)
                .addAction(R.drawable.blank,"impostazioni",pendingIntentSettings);

        if(message.getUrl_large_icon()!=null)
            builder.setLargeIcon(ImageTools.LoadImageSync(context,message.getUrl_large_icon(),false));

        //messo fuori da if altrimenti su stili differenti
        builder.setContentIntent(pendingIntent);

        Notification notification;

        // Only a non-empty big text enables an expanded style; summaries reach the final else
        // because their big text was cleared.
        if(message.getBigText()!=null && message.getBigText().length()>0)
        {
            // The picture is tried only for NEW_POST with an image URL. A null bitmap, or any
            // exception while loading it, falls back to big text, so a failed image still yields a
            // notification.
            if(message.getMessage_type()== EGCM_MessageType.NEW_POST && message.getBigImg()!=null) {
                try
                {
                    Bitmap bitmap = ImageTools.LoadImageSync(context,message.getBigImg(),false);
                    if(bitmap!=null) {

                        // The expanded picture view uses the content text as its title.
                        notification = new Notification.BigPictureStyle(builder)
                                .bigPicture(bitmap)
                                .setBigContentTitle(message.getContentText())
                                .build();
                    }
                    else
                    {
                        notification = new Notification.BigTextStyle(builder)
                                .bigText(message.getBigText()).build();
                    }
            } catch (Exception e)
            {
                    notification = new Notification.BigTextStyle(builder)
                            .bigText(message.getBigText()).build();
                }
            }
            else
            {
                if (message.getUrl_large_icon() != null)
                {
                    Bitmap bitmap = ImageTools.LoadImageSync(context, message.getUrl_large_icon(), false);
                    if(bitmap!=null)
                        builder.setLargeIcon(bitmap);
                }
                notification = new Notification.BigTextStyle(builder)
               .bigText(message.getBigText()).build();

            }
        }
        else
        {
                notification = builder.build();
        }

        // Sound is added only when the setting is enabled (default true) and the counter is
        // exactly 1, so later messages of the same type update silently. Unmapped types have a
        // count of 0 and never ring.
        if(Settings.getIstance(context).getBoolean(R.string.key_notification_play_sound,true) &&
                get_notification_counter(context,message.getMessage_type())==1)
        {
        // The sound is a raw resource, addressed through an android.resource URI built from the
        // package name and the resource id.
        notification.sound = Uri.parse("android.resource://"
                + context.getPackageName() + "/" + R.raw.water_drop);
        }

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notification_id,notification);
    }

    /**
     * Pre-API-16 path with one content intent, no actions and no expanded style. An unknown target
     * class name shows nothing.
     */
    public static void ShowNotificationLegacy(Context context, GCM_Message message)
    {
        int notification_id = message.getNotificationId();
        // Without a target activity the notification opens the main activity.
        Intent intent=new Intent(context, EmozioniInApneaActivity.class);
        if (message.getTargetActivity()!=null) {
            try {
                intent = new Intent(context, Class.forName(message.getTargetActivity()));
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                message.setExtraToIntent(intent, notification_id);
            } catch (ClassNotFoundException e) {
                return;
            }

        }
        int uniqueid = unique_request_code.incrementAndGet();

        // Flags 0 would reuse an existing pending intent with equal intent and request code, but
        // the fresh request code keeps each notification's intent separate.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,uniqueid, intent, 0);
        Notification notification = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_stat_logo_blu)
                .setTicker(message.getTicker())
                .setContentTitle(message.getContentTitle())
                .setAutoCancel(true)
                .setContentText(message.getContentText())
                .setContentIntent(pendingIntent)
                .build();

        if(Settings.getIstance(context).getBoolean(R.string.key_notification_play_sound,true) &&
                get_notification_counter(context,message.getMessage_type())==1) {
            notification.sound = Uri.parse("android.resource://"
                    + context.getPackageName() + "/" + R.raw.water_drop);
        }
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notification_id,notification);
    }


    /**
     * Cancels by raw notification id, then maps the same number back to a message type with
     * EGCM_MessageType.fromInt to reset that type's counter.
     */
    public static void CancelCurrentNotification(Context context,int id)
    {
        Log.v("GCM","CancelCurrentNotification");
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(id);
        reset_notification_counter(context,EGCM_MessageType.fromInt(id));
    }

    /**
     * Uses the type's ID as the notification id, then resets the type's counter so the next
     * message counts from 1 and plays sound again.
     */
    public static void CancelCurrentNotification(Context context,EGCM_MessageType type)
    {
        Log.v("GCM","CancelCurrentNotification");
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(type.getID());
        reset_notification_counter(context,type);
    }

    /**
     * Adds or subtracts one from the persisted counter whose key is the string resource mapped to
     * the type in Constats; types without a mapping are ignored. The value has no bounds, so a
     * decrement from 0 stores -1.
     */
    public static void handle_notification_counter(Context context,EGCM_MessageType type,boolean increment)
    {
        if(!Constats.map_notification_type_res_id.containsKey(type))
            return;

        int data = Settings.getIstance(context).getInt(context.getResources()
                .getString(Constats.map_notification_type_res_id.get(type)),0);

        data+=increment?1:-1;

        Settings.getIstance(context).setInt(context.getResources()
                .getString(Constats.map_notification_type_res_id.get(type)),data);
    }

    /**
     * Reads the same preference key; an unmapped type or a key never written gives 0.
     */
    public static int get_notification_counter(Context context,EGCM_MessageType type)
    {
        if(!Constats.map_notification_type_res_id.containsKey(type))
            return 0;

        return Settings.getIstance().getInt(context.getResources()
                .getString(Constats.map_notification_type_res_id.get(type)),0);

    }

    /**
     * Stores 0 for a mapped type; an unmapped type is only logged.
     */
    public static void reset_notification_counter(Context context,EGCM_MessageType type)
    {
        if(!Constats.map_notification_type_res_id.containsKey(type))
        {
            Log.v("NOTI","ID NOTIFICA NON CONTENUTO");
            return;
        }
        Log.v("NOTI","OK RESET");
        Settings.getIstance(context).setInt(context.getResources()
                .getString(Constats.map_notification_type_res_id.get(type)),0);
    }
}

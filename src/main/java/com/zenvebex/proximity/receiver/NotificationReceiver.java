package com.zenvebex.proximity.receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.zenvebex.proximity.ProximitySDK;
import com.zenvebex.proximity.listener.CustomActionListener;
import com.zenvebex.proximity.manager.Factory;
import com.zenvebex.proximity.model.adv.Adv;
import com.zenvebex.proximity.model.adv.Content;
import com.zenvebex.proximity.ui.activity.ImageActivity;
import com.zenvebex.proximity.ui.activity.VideoActivity;
import com.zenvebex.proximity.ui.activity.WebActivity;
import com.zenvebex.proximity.ui.activity.base.ContentActivity;
import com.zenvebex.proximity.util.Logger;
import com.zenvebex.proximity.util.NotificationUtils;

import java.util.List;

/**
 * Manages the user interaction with an advertising notification.
 *
 * @see BroadcastReceiver
 */
public class NotificationReceiver extends BroadcastReceiver {

    /**
     * Gets the PendingIntent associated to this receiver according to the specified {@link Adv} and {@link Content}.
     *
     * @param notificationId the id of the notification to close when the intent is received, 0 for none
     * @param context        the parent's context
     * @param adv            the advertising content to notify or show
     * @param content        the content information contained in the advertising
     * @return the PendingIntent associated to this receiver
     */
    public static PendingIntent getPendingIntent(int notificationId, Context context, Adv adv, Content content) {
        // These extra keys must match the ones read back in onReceive.
        Intent intent = new Intent(context, NotificationReceiver.class);
        intent.putExtra("adv", adv);
        intent.putExtra("content", content);
        intent.putExtra("notification_id", notificationId);

        // Extras take no part in PendingIntent matching. Two calls with the same request code
        // would share one PendingIntent, and FLAG_UPDATE_CURRENT would overwrite the earlier
        // extras. The request code comes from NotificationUtils.notificationId().
        return PendingIntent.getBroadcast(
                context,
                NotificationUtils.notificationId(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // A tap that arrives before the SDK is initialized is dropped: nothing is traced,
        // cancelled or shown.
        if (!ProximitySDK.isInitialized()) {
            return;
        }

        Adv adv = intent.getParcelableExtra("adv");
        Content content = intent.getParcelableExtra("content");
        // 0 is both the default and the value meaning there is no notification to close.
        int notificationId = intent.getIntExtra("notification_id", 0);

        if (adv == null) {
            Logger.w("Missing Adv from Intent");
            return;
        }

        if (content == null) {
            Logger.w("Missing Content from Intent");
            return;
        }

        // close the status bar
        Intent closeIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.sendBroadcast(closeIntent);

        // close the notification
        if (notificationId != 0) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // This only removes a notification posted with this same tag and id.
                notificationManager.cancel("ZenvebexAdv", notificationId);
            }
        }

        // advertising impression
        Factory.getTracesManager(context).traceAdvImpression(adv, content);

        // content action
        switch (content.getType()) {
            // A null type throws NullPointerException at the switch. An unrecognized type is only
            // logged, after the impression has already been traced.
            case "custom":
                notifyCustomActions(content);
                break;
            case "link":
                // External links open in another app with tracking parameters added. Internal
                // links open in WebActivity, the same as "html".
                if (content.isExternal()) {
                    openExternalContent(context, adv, content);
                } else {
                    startContentActivity(context, adv, content, WebActivity.class);
                }
                break;
            case "video":
                startContentActivity(context, adv, content, VideoActivity.class);
                break;
            case "html":
                startContentActivity(context, adv, content, WebActivity.class);
                break;
            case "image":
                startContentActivity(context, adv, content, ImageActivity.class);
                break;
            default:
                Logger.w("Unrecognized Content type");
        }
    }

    /**
     * Executes the custom actions set by application developer
     *
     * @param content for custom notification
     */
    private void notifyCustomActions(Content content) {
        // Listeners get the content source in list order. With an empty list, "custom" does
        // nothing beyond the trace.
        List<CustomActionListener> customActions = ProximitySDK.getInstance().getCustomActionListeners();
        for (CustomActionListener cusomActionListener : customActions) {
            cusomActionListener.onCustomAction(content.getSource());
        }
    }

    /**
     * Opens a <code>ContentActivity</code> instance from the given class.
     *
     * @param context the parent's context
     * @param adv     the advertising content to notify
     * @param content the content information contained in the advertising
     * @param cls     the <code>Class</code> of the <code>ContentActivity</code> to open
     */
    private void startContentActivity(Context context, Adv adv, Content content, Class<? extends ContentActivity> cls) {
        Intent intent = new Intent(context, cls);
        intent.putExtra("adv", adv);
        intent.putExtra("content", content);
        // This flag is needed because the receiver's context is not an Activity; without it
        // startActivity throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Opens an EXTERNAL to the application URI, with the best available application.
     *
     * @param context the parent's context
     * @param adv     the advertising content to notify
     * @param content the content information contained in the advertising
     */
    private void openExternalContent(Context context, Adv adv, Content content) {
        String source = content.getSource();
        Uri.Builder uriBuilder = Uri.parse(source).buildUpon();

        // "http" also matches "https", and other schemes open unchanged. The isInitialized check
        // guards getInstance().
        if (source.startsWith("http") && ProximitySDK.isInitialized()) {
            ProximitySDK instance = ProximitySDK.getInstance();
            uriBuilder.appendQueryParameter("jta", instance.getApiKey());
            uriBuilder.appendQueryParameter("jti", instance.getAdvertisingIdentifier());
            uriBuilder.appendQueryParameter("jtu", instance.getInstallationId());
            uriBuilder.appendQueryParameter("jtc", adv.getCampaignId());
            uriBuilder.appendQueryParameter("jtr", adv.getRuleId());
            uriBuilder.appendQueryParameter("jtp", adv.getEvent().getPlaceId());
            uriBuilder.appendQueryParameter("jto", content.getId());
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, uriBuilder.build());
        // If no activity can handle the URI, the tap ends silently instead of startActivity
        // throwing ActivityNotFoundException.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // check if at least an Activity is able to handle the URI
        if (!context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty()) {
            // call the Activity
            context.startActivity(intent);
        }
    }
}

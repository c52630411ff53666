/*
 * Tests how push messages become notifications and what tapping them opens. The first test sends
 * new-post pushes through MyGcmListenerService, with and without picture URLs. It checks the
 * notification shown under id 1, then opens the post screen from the notification's saved intent,
 * and then sends the push again with new-post notifications switched off in NotificationSettings.
 * The second test calls NotificationUtils.ShowNotificationLegacy directly for two different posts.
 * The third test delivers a notification intent to the main screen while it is still waiting for a
 * permission. The tests share the application's NotificationManager, the settings switch and the
 * PostsMuted singleton.
 */
package water.maken.gcm;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Switch;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import testsupport.AppTestRunner;
import water.maken.AppTest;
import water.maken.constats.Constats;
import water.maken.emozioni.EmozioniInApneaActivity;
import water.maken.emozioni.NotificationSettings;
import water.maken.emozioni.R;
import water.maken.emozioni.ViewPostActivity;
import water.maken.model.GCM_Message;
import water.maken.model.User;
import water.maken.tools.NotificationUtils;
import water.maken.tools.PostsMuted;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class PushTest {

    @Test
    public void newPostPushOpensThePostUnlessTurnedOffInTheSettings() {
        // Clears the stored login and any mute on post 2, the post this push names, so that state
        // left by other tests cannot decide whether the notification appears.
        User.LogoutFromSharedSetting();
        PostsMuted.getInstance().unmutePost(2);
        // The storage permission lets the service save the fetched post picture to
        // Constats.TEMP_POST_IMAGE, and that file is deleted next.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        new File(Constats.TEMP_POST_IMAGE).delete(); // no post picture kept from before
        // The switch is the one from the settings screen, so checking it here stores the same
        // preference the service reads.
        Switch newPosts = Robolectric.buildActivity(NotificationSettings.class).setup().get().findViewById(R.id.sw_notify_new_post);
        newPosts.setChecked(true);
        MyGcmListenerService service = Robolectric.setupService(MyGcmListenerService.class);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(manager);

        // With pictures, the push carries an avatar URL and a big image URL on the test server,
        // and both must be fetched before the icon and picture checks below can pass.
        service.onMessageReceived(newPost(true));
        Notification shown = notifications.getNotification(1);
        assertEquals("Nuovo post di lucia", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNotNull(shown.getLargeIcon());
        assertNotNull(shown.extras.getParcelable(Notification.EXTRA_PICTURE));
        // The shadow returns the Intent wrapped in the notification's PendingIntent, so the test
        // can check what a tap would start.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(ViewPostActivity.class.getName(), open.getComponent().getClassName());
        // The 2 comes from the "id_post,2" pair in the push's "extra" field, which has the form
        // "key,value;key,value".
        assertEquals(2, open.getIntExtra("id_post", -1));
        ViewPostActivity post = Robolectric.buildActivity(ViewPostActivity.class, open).setup().get();
        // The post loads in the background, so the test polls the screen's texts until the post
        // title shows.
        AppTest.waitUntil(() -> AppTest.texts(post.getWindow().getDecorView()).contains("Orata in tana"));

        manager.cancelAll(); // a text-only push has no picture to fetch and is still posted
        service.onMessageReceived(newPost(false));
        // The text-only push reuses id 1, and cancelAll above makes sure this is the new
        // notification, not the old one.
        shown = notifications.getNotification(1);
        assertNull(shown.getLargeIcon());
        open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(ViewPostActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(2, open.getIntExtra("id_post", -1));

        // After this cancelAll, a null under id 1 can only mean the switched-off push posted
        // nothing.
        manager.cancelAll();
        newPosts.performClick();
        service.onMessageReceived(newPost(true));
        assertNull(notifications.getNotification(1));
        // Clicks the switch back on so tests that run later see new-post notifications enabled.
        newPosts.performClick();
    }

    @Test
    public void legacyNotificationsOfTwoPostsEachOpenTheirOwnPost() {
        // Copies the new-post data and turns it into a type-2 push about post 3, so the two
        // messages differ in type and in post.
        Map<String, String> comment = new HashMap<>(newPost(false).getData());
        comment.put("app_message_type", "2");
        comment.put("extra", "id_post,3;post_title,Vendo fucile");
        NotificationUtils.ShowNotificationLegacy(RuntimeEnvironment.getApplication(), new GCM_Message("/topics/new_post", newPost(false).getData()));
        NotificationUtils.ShowNotificationLegacy(RuntimeEnvironment.getApplication(), new GCM_Message("/topics/comment", comment));
        ShadowNotificationManager notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        // The two posts get ids 1 and 2, so the second does not replace the first, and each saved
        // intent carries its own id_post.
        assertEquals(2, shadowOf(notifications.getNotification(1).contentIntent).getSavedIntent().getIntExtra("id_post", -1));
        assertEquals(3, shadowOf(notifications.getNotification(2).contentIntent).getSavedIntent().getIntExtra("id_post", -1));
    }

    @Test
    public void aPushReachingTheMainScreenBeforeItsTabsExistLeavesItUp() {
        // With storage denied, start-up stops at the permission request before the tabs are built.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<EmozioniInApneaActivity> controller = Robolectric.buildActivity(EmozioniInApneaActivity.class).setup();
        EmozioniInApneaActivity main = controller.get();
        AppTest.answerPermissions(main, false); // the start-up waits for the permission, with no tabs yet
        // The intent arrives through onNewIntent while no tab exists yet; the screen must not
        // finish itself because of it.
        controller.newIntent(new Intent(main, EmozioniInApneaActivity.class).putExtra("id_notification", 1));
        assertFalse(main.isFinishing());
    }

    /**
     * Builds a RemoteMessage from a Bundle in the same shape as a real push; "from" gives the
     * topic and the other strings become the message data. withImages adds URLs served by
     * AppTestRunner.APP_SERVER.
     */
    private static RemoteMessage newPost(boolean withImages) {
        Bundle b = new Bundle();
        b.putString("from", "/topics/new_post");
        b.putString("app_message_type", "1");
        b.putString("ticker", "Nuovo post");
        b.putString("content_title", "Nuovo post di lucia");
        b.putString("content_text", "Orata in tana");
        b.putString("big_text", "Orata scovata in tana a 8 metri.");
        b.putString("extra", "id_post,2;post_title,Orata in tana");
        b.putString("post_owner_id", "2");
        b.putString("action_owner", "2");
        if (withImages) {
            b.putString("url_large_icon", AppTestRunner.APP_SERVER.baseUrl() + "images/avatar_lucia.png");
            b.putString("big_img", AppTestRunner.APP_SERVER.baseUrl() + "images/sand_yellow.png");
        }
        return new RemoteMessage(b);
    }
}

/*
 * Drives the SDK end to end under Robolectric to check the ads it posts as notifications and what
 * tapping them opens. Each test first relaunches the app with the SDK as ads provider and runs the
 * configuration job, using helpers from ProximitySdkTest. It then feeds a location fix or a
 * simulated beacon so the shared local server answers with ads, and tearDown stops the SDK after
 * each test. Notifications are found by their body text through the shadow NotificationManager.
 * Taps are replayed by sending their PendingIntents and starting the screen the app asked for. The
 * second test also forces a place exit through the place check job, then follows a custom action,
 * web, video and image content, the opt-out link and the queued traces.
 */
package com.zenvebex.proximity;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.VideoView;

import com.zenvebex.proximity.manager.Factory;
import com.zenvebex.proximity.model.adv.Content;
import com.zenvebex.proximity.scheduler.job.PlaceStatusJob;
import com.zenvebex.proximity.ui.activity.ImageActivity;
import com.zenvebex.proximity.ui.activity.VideoActivity;
import com.zenvebex.proximity.ui.activity.WebActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import testsupport.AppTestRunner;
import water.maken.AppTest;
import water.maken.emozioni.EmozioniInApneaActivity;

import static com.zenvebex.proximity.ProximitySdkTest.SERVER;
import static com.zenvebex.proximity.ProximitySdkTest.beaconInRange;
import static com.zenvebex.proximity.ProximitySdkTest.configure;
import static com.zenvebex.proximity.ProximitySdkTest.locate;
import static com.zenvebex.proximity.ProximitySdkTest.queuedTraceObjects;
import static com.zenvebex.proximity.ProximitySdkTest.queuedTraces;
import static com.zenvebex.proximity.ProximitySdkTest.relaunchWithZenveBex;
import static com.zenvebex.proximity.ProximitySdkTest.scheduledJob;
import static com.zenvebex.proximity.ProximitySdkTest.waitWithBeacons;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The dive shop's events bring ads from the server as notifications; tapping them opens their content. */
@RunWith(AppTestRunner.class)
public class AdvTest {

    /**
     * Body texts of the server's ads; posted() matches notifications on exactly this text, so each
     * must equal the ad's text character for character.
     */
    private static final String WELCOME = "10% off freediving fins today";
    private static final String VIDEO = "Watch the breathe-up video before you start";
    private static final String GOODBYE = "Thanks for visiting, see you at the next session";

    @After
    public void tearDown() {
        // Leaves an empty configuration and the default ads provider so the next test's relaunch
        // starts without jobs, beacons or provider left over from this one.
        ProximitySdkTest.stopSdk();
    }

    @Test
    public void enteringThePlaceBringsItsAdsAsNotifications() {
        // Location is granted, so configuration sets up location work and the fix below reaches
        // the places logic.
        Application app = relaunchWithZenveBex(true);
        configure(app);
        locate(44.30332, 9.20962); // at the harbour: near and in the dive shop

        // the near-place ad comes after its delay of 1 s
        AppTest.waitUntil(() -> posted(app, WELCOME) != null && posted(app, "Pass by for a free apnea table") != null);
        // Looked up again after the wait because the lambda's results are not kept.
        StatusBarNotification welcome = posted(app, WELCOME);
        Notification notification = welcome.getNotification();
        assertEquals("ZenvebexAdv", welcome.getTag());
        assertEquals("Welcome to the dive shop", notification.extras.getString(Notification.EXTRA_TITLE));
        // The group is the id of the rule that fired, the same id notifiedRules reads from the
        // adv_notification traces at the end.
        assertEquals("rule-shop-welcome", notification.getGroup());
        assertEquals(Arrays.asList("Show offer", "Open site"), actionTexts(notification));
        // EXTRA_PICTURE is present only with the big-picture style, so this shows the ad's image
        // was attached before posting.
        assertNotNull("no attached picture", notification.extras.get(Notification.EXTRA_PICTURE));
        assertEquals("Dive shop nearby", posted(app, "Pass by for a free apnea table").getNotification().extras.getString(Notification.EXTRA_TITLE));
        // containsAll ignores order, so the two rules may be traced in either order and other
        // traces may sit between them.
        AppTest.waitUntil(() -> notifiedRules(app).containsAll(Arrays.asList("rule-shop-welcome", "rule-harbour-near")));
    }

    @Test
    public void tappingTheNotificationsOpensTheirContent() throws Exception {
        Application app = relaunchWithZenveBex(true);
        // Gives the http link of the site action an activity to resolve to, since no browser
        // exists in the test environment.
        browserInstalled(app);
        // Minor 2 of the shop's iBeacon; ranged with the app in the foreground, it brings the
        // video ad next to the welcome one.
        beaconInRange(app, 2); // at the training pool
        Robolectric.buildActivity(EmozioniInApneaActivity.class).setup();
        configure(app);
        // A fix away from the harbour, so places are fetched without any being entered by
        // location; the beacon is what enters the place.
        locate(44.3123, 9.2096);
        // waitWithBeacons delivers AltBeacon's ranging intents while polling; a plain waitUntil
        // would never run them and the video ad would not come.
        waitWithBeacons(app, () -> posted(app, WELCOME) != null && posted(app, VIDEO) != null);
        StatusBarNotification welcome = posted(app, WELCOME);
        Notification video = posted(app, VIDEO).getNotification();
        // Must come before the taps below, because the restored application flags are what let the
        // app's screens resolve again.
        ProximitySdkTest.beaconOutOfRange(app);

        // leaving: the place is not detected for 11 minutes (no ranging runs in between), then the place check runs
        List<String> customActions = new ArrayList<>();
        // The goodbye ad's content is a custom action; the listener collects its string when the
        // tap is handled, and the list is read from the wait below.
        ProximitySDK.getInstance().addCustomActionListener(customActions::add);
        // Fails at once if the place check job is not scheduled, which it is only with location
        // granted.
        JobService placeCheck = scheduledJob(app, PlaceStatusJob.class);
        // Backdates the place's last-seen time by 11 × 60 × 1000 = 660000 ms. The key must match
        // the SDK's preference key for this place exactly, or the timestamp is left as is and no
        // exit is found.
        Factory.getSharedPreferences(app).edit().putLong("com.zenvebex.proximity-1.7.0.preferences.places.timestamp.place-portofino-divers",
                System.currentTimeMillis() - 11 * 60 * 1000L).commit();
        // Runs the check directly on the created service, with no JobParameters.
        placeCheck.onStartJob(null);
        AppTest.waitUntil(() -> posted(app, GOODBYE) != null);
        // Tapping the goodbye notification reaches the listener instead of opening a screen.
        posted(app, GOODBYE).getNotification().contentIntent.send();
        AppTest.waitUntil(() -> !customActions.isEmpty());
        assertEquals(Collections.singletonList("emozioni://section/1"), customActions);

        // the shop's page (a link in the app or its html, as the server serves them in turn)
        WebActivity web = open(welcome.getNotification().contentIntent, WebActivity.class);
        WebView page = web.findViewById(R.id.com_zenvebex_activity_web_webview);
        // The content the tap put in the "content" extra decides the check: a link is loaded as a
        // URL, anything else as html data.
        Content content = web.getIntent().getParcelableExtra("content");
        if ("link".equals(content.getType())) {
            // The URL goes on with further query parameters after the app's id, so only its start
            // is compared.
            assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().startsWith(SERVER.baseUrl() + "/pages/fins-offer?jta=emozioni-android"));
        } else {
            assertTrue(shadowOf(page).getLastLoadData().data.contains("Fins offer"));
        }
        // Opening the content cancels the notification, so the shadow manager holds none with that
        // tag and id.
        assertNull("notification not closed", shadowOf(notificationManager(app)).getNotification(welcome.getTag(), welcome.getId()));

        // Read before the tap so the same id can be checked in the site link and in the server's
        // opt-out record.
        String udid = ProximitySDK.getInstance().getInstallationId();
        // actions[1] is "Open site", the second action in the order checked by the first test; it
        // starts a VIEW of the shop page, not an SDK screen.
        welcome.getNotification().actions[1].actionIntent.send();
        AppTest.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Uri site = shadowOf(app).getNextStartedActivity().getData();
        // The query differs per installation, so the part before '?' is compared and the two
        // parameters are checked on their own.
        assertEquals(SERVER.baseUrl() + "/pages/shop", site.toString().substring(0, site.toString().indexOf('?')));
        assertEquals(udid, site.getQueryParameter("jtu"));
        assertEquals("cnt-shop-site", site.getQueryParameter("jto"));

        // The video ad opens VideoActivity, whose player gets the media URL served by the local
        // server.
        VideoView player = open(video.contentIntent, VideoActivity.class).findViewById(R.id.com_zenvebex_activity_video_videoview);
        assertEquals(SERVER.baseUrl() + "/media/breathe-up.mp4", shadowOf(player).getVideoPath());

        // actions[0] is "Show offer", which opens the image content.
        ImageActivity image = open(welcome.getNotification().actions[0].actionIntent, ImageActivity.class);
        ImageView picture = image.findViewById(R.id.com_zenvebex_activity_image_imageview);
        // The picture arrives asynchronously, so its drawable is polled before the click.
        AppTest.waitUntil(() -> picture.getDrawable() != null);
        // A click on the picture starts a chooser wrapping a VIEW of the offer page, without the
        // query the web content carries.
        picture.performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(SERVER.baseUrl() + "/pages/fins-offer", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
        // The info button shows the panel that holds the opt-out button.
        image.findViewById(R.id.com_zenvebex_activity_info_button).performClick();
        assertEquals(View.VISIBLE, image.findViewById(R.id.com_zenvebex_activity_info_layout).getVisibility());
        image.findViewById(R.id.com_zenvebex_activity_optout_button).performClick();
        Uri optout = shadowOf(app).getNextStartedActivity().getData();
        assertTrue(optout.toString().startsWith(SERVER.baseUrl() + "/optout?p="));
        // Robolectric only records started activities, so the opt-out URL is fetched here to make
        // the server register it.
        assertEquals(200, ((HttpURLConnection) new URL(optout.toString()).openConnection()).getResponseCode()); // the browser opens it
        assertTrue(SERVER.optouts().stream().anyMatch(o -> udid.equals(o.get("installationId"))));
        // Showing and tapping the ads queue impression and conversion traces; the wait tolerates
        // other traces around them.
        AppTest.waitUntil(() -> queuedTraces(app).containsAll(Arrays.asList("adv_impression", "adv_conversion")));
    }

    /** The posted notification with that text, or null. */
    private static StatusBarNotification posted(Application app, String text) {
        // Scans only active notifications. String.valueOf turns a missing body into "null", so
        // such notifications never match a real text, and the first match wins when two share a
        // text.
        for (StatusBarNotification posted : shadowOf(notificationManager(app)).getActiveNotifications()) {
            if (text.equals(String.valueOf(posted.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return posted;
            }
        }
        return null;
    }

    private static NotificationManager notificationManager(Application app) {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static List<String> actionTexts(Notification notification) {
        // Titles in the order the actions were added, so the test also checks their order.
        return Arrays.stream(notification.actions).map(action -> action.title.toString()).collect(Collectors.toList());
    }

    private static List<String> notifiedRules(Application app) {
        // Only adv_notification traces count; a trace without ruleId gives an empty string from
        // optString.
        return queuedTraceObjects(app).stream().filter(trace -> "adv_notification".equals(trace.optString("type")))
                .map(trace -> trace.optString("ruleId")).collect(Collectors.toList());
    }

    /** The person taps; the screen the receiver asks for is started as the system would. */
    private static <T extends android.app.Activity> T open(PendingIntent tap, Class<T> screen) throws PendingIntent.CanceledException {
        // The empty body drains every activity started earlier, since each getNextStartedActivity
        // call removes the one it returns; the wait below then sees only what this tap starts.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // what the main screen asked for before
        }
        tap.send();
        AppTest.waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return AppTest.startNext(screen);
    }

    private static void browserInstalled(Application app) {
        // A browser package that exists only in the shadow PackageManager.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        // The filter has VIEW, DEFAULT and BROWSABLE with the http scheme only, so https links
        // would not resolve to it.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
    }
}

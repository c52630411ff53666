/*
 * Lets the user turn each kind of push notification, and the notification sound, on or off.
 * onCreate sets up the toolbar with a coloured HTML title. It then walks SWITCHES: for each row it
 * finds the switch, shows the stored value and attaches a listener that writes every change back
 * through the Settings singleton. When the activity is launched with an "id_notification" extra,
 * it cancels that notification. The up arrow closes the screen.
 */
package water.maken.emozioni;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.Switch;

import water.maken.tools.NotificationUtils;
import water.maken.tools.Settings;
import water.maken.tools.StringUtils;

/**
 * One switch per notification preference read by GCM_Message and NotificationUtils. Every key
 * defaults to true and is saved as soon as its switch changes.
 */
public class NotificationSettings extends AppCompatActivity {

    /**
     * Pairs of switch id and preference key.
     */
    private static final int[][] SWITCHES = {
            {R.id.sw_notify_new_post, R.string.key_notification_on_new_post},
            {R.id.sw_notify_comment_on_my_post, R.string.key_notification_on_comment_on_my_post},
            {R.id.sw_notify_comment_on_written_post, R.string.key_notification_on_comment_on_written_post},
            {R.id.sw_notify_vote_on_my_post, R.string.key_notification_on_vote_on_my_post},
            {R.id.sw_notify_play_sound, R.string.key_notification_play_sound}};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call, or the toolbar and switches are not
        // found.
        setContentView(R.layout.notification_settings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // The title is built as HTML, with the colour string from resources inside a font tag, and
        // passed through StringUtils.fromHtml.
        getSupportActionBar().setTitle(StringUtils.fromHtml(String.format("<font color=%s>%s</font>",
                getString(R.string.action_bar_title_color), getString(R.string.notify_title))));

        // pair is final so that each anonymous listener captures its own row and writes to its own
        // key.
        for (final int[] pair : SWITCHES) {
            Switch sw = (Switch) findViewById(pair[0]);
            // The stored value is applied before the listener is attached, so showing it does not
            // trigger a write.
            sw.setChecked(Settings.getIstance().getBoolean(pair[1], true));
            sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Settings.getIstance().setBoolean(pair[1], isChecked);
                }
            });
        }

        // Opened from the "impostazioni" action of a notification: that notification goes away.
        Bundle extras = getIntent().getExtras();
        // Both checks are needed, because getExtras is null when the activity is started without
        // any extras.
        if (extras != null && extras.containsKey("id_notification"))
            NotificationUtils.CancelCurrentNotification(this, extras.getInt("id_notification"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow enabled in onCreate; finishing returns to the previous
        // screen, and every other item goes to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

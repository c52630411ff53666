/*
 * Plays a video content item in a VideoView and hides the progress view once the media player is
 * prepared. Tapping the video traces a conversion and opens the content URL through an app
 * chooser, the same way ImageActivity does.
 */
package com.zenvebex.proximity.ui.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.VideoView;

import com.zenvebex.proximity.R;
import com.zenvebex.proximity.manager.Factory;
import com.zenvebex.proximity.model.adv.Adv;
import com.zenvebex.proximity.model.adv.Content;
import com.zenvebex.proximity.ui.activity.base.ContentActivity;

/**
 * Activity for video content
 *
 */
public class VideoActivity extends ContentActivity implements MediaPlayer.OnPreparedListener {

    //region [Fields]

    /**
     * The ProgressBar
     */
    private View progressBar;

    //endregion

    //region [ContentActivity methods]

    @Override
    protected void onContentCreate(@NonNull final Adv adv, @NonNull final Content content, Bundle savedInstanceState) {
        setContentView(R.layout.com_zenvebex_activity_video);

        // Kept as a field because onPrepared, called later by the player, is where it is hidden.
        this.progressBar = findViewById(R.id.com_zenvebex_activity_video_progressbar);

        VideoView videoView = (VideoView) findViewById(R.id.com_zenvebex_activity_video_videoview);
        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoActivity.this.openContentUrl(adv, content);
            }
        });
        // The path comes from adv.getContent(), while the click listener uses the content
        // parameter.
        videoView.setVideoPath(adv.getContent().getSource());
        videoView.setOnPreparedListener(this);
        // start is called before preparation finishes; the listener registered on the previous
        // line hides the progress view once the media is ready.
        videoView.start();

    }

    //endregion

    //region [MediaPlayer.OnPreparedListener methods]

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Runs when the media is ready to play. This is the only place the progress view is
        // hidden.
        this.progressBar.setVisibility(View.GONE);
    }

    //endregion

    //region [Private methods]

    /**
     * Opens the URL of the content
     *
     * @param adv
     * @param content
     */
    private void openContentUrl(Adv adv, Content content) {
        // A null or empty URL makes the tap do nothing, and no conversion is traced.
        String url = content.getUrl();
        if (!TextUtils.isEmpty(url)) {
            // tracks conversion event
            Factory.getTracesManager(this).traceAdvConversion(adv, content);

            Intent activityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            Intent chooserIntent = Intent.createChooser(activityIntent, null);
            // A chooser with a null title lets the user pick which app opens the URL.
            startActivity(chooserIntent);
        }
    }

    //endregion
}

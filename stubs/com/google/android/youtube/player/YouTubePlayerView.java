// Stand-in for the YouTube Android Player API's view: initializing it hands the listener, on the main looper,
// a player that keeps the video id it is given (nothing plays: there is no YouTube service).
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationSuccess(this, new Player(), false));
    }

    private static final class Player implements YouTubePlayer {

        private String videoId;

        @Override
        public void loadVideo(String videoId) {
            this.videoId = videoId;
        }

        @Override
        public void release() {
            videoId = null;
        }
    }
}

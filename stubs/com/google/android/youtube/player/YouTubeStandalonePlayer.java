// Stand-in for the YouTube Android Player API's standalone player: an ordinary ACTION_VIEW intent for the video's web page.
package com.google.android.youtube.player;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class YouTubeStandalonePlayer {

    public static Intent createVideoIntent(Activity activity, String developerKey, String videoId) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + videoId));
    }
}

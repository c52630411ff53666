/*
 * Plays one YouTube video in an embedded YouTubePlayerView; the video's id arrives as the
 * "video_id" extra. Initialisation reports back through one of two callbacks.
 * onInitializationSuccess loads the video. onInitializationFailure either shows the library's
 * recovery dialog or hands the video to the standalone YouTube player and closes. The player
 * received on success is kept so that onDestroy can release it.
 */
package water.maken.emozioni;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.google.android.youtube.player.YouTubeStandalonePlayer;

public class VideoActivity extends YouTubeBaseActivity

        implements YouTubePlayer.OnInitializedListener {

    /**
     * Request code passed along with the recovery dialog.
     */
    private static final int RECOVERY_REQUEST = 1;
    private YouTubePlayerView youTubeView;
    private String video_id;
    private YouTubePlayer youTubePlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_view);
        Bundle bundle = getIntent().getExtras();
        // Without an id there is nothing to play, so the activity closes at once.
        if (bundle == null || bundle.getString("video_id", null) == null)
            finish();
        else {
            video_id = bundle.getString("video_id");
            youTubeView = (YouTubePlayerView) findViewById(R.id.youtube_view);
            // With this flag off, touches still reach the player while another window overlaps it.
            youTubeView.setFilterTouchesWhenObscured(false);
            try {
                youTubeView.initialize(getString(R.string.youtube_api_key), this);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                Toast.makeText(this, "errore nella creazione del video player",
                        Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player,
                                        boolean wasRestored) {
        // When the player was restored the video is not loaded again, and a null player is
        // ignored.
        if (!wasRestored && player != null) {
            try {
                youTubePlayer = player;
                youTubePlayer.loadVideo(video_id);
            }catch (IllegalStateException e){
                // If loading throws IllegalStateException, the view is initialised again, which
                // calls back into one of these two callbacks.
                youTubeView.initialize(getString(R.string.youtube_api_key), this);
            }
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider,
                                        YouTubeInitializationResult result) {
        if (result.isUserRecoverableError()) {
            result.getErrorDialog(this, RECOVERY_REQUEST).show();
        } else {
            Toast.makeText(this,
                    String.format(getString(R.string.player_error), result.toString()),
                    Toast.LENGTH_LONG).show();
            // The standalone player is the fallback for errors the user cannot fix; the activity
            // finishes only if that intent is started, otherwise the exception is printed and the
            // activity stays open.
            try {
                Intent intent = YouTubeStandalonePlayer.createVideoIntent(this,
                        getString(R.string.youtube_api_key), video_id);
                startActivity(intent);
                finish();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(youTubePlayer != null)
            youTubePlayer.release();
    }
}

/*
 * Shows the bundled page mm.html in a WebView, laid out to the screen width and zoomable.
 */
package water.maken.emozioni;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class MisureMinimeActivity extends Activity{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.misure_minime);

        WebView webView = (WebView) findViewById(R.id.webView);
        WebSettings ws = webView.getSettings();
        // A wide viewport with overview mode lays the page out at its full width and starts zoomed
        // out to fit, and the built-in controls add zoom.
        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(true);
        ws.setBuiltInZoomControls(true);
        webView.loadUrl("file:///android_asset/mm.html");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}

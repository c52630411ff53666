/*
 * Displays html or link content in a WebView. onContentCreate turns JavaScript and geolocation on
 * and caching off. It attaches a WebClient, which shows the progress bar while a page loads and
 * hides it when the page finishes or fails, and a ChromeClient, which asks the user before a page
 * gets location access. Html content is loaded straight from the source string. Link content is
 * loaded as a URL, with SDK and adv identifiers added as query parameters when the SDK is
 * initialized. Any other content type leaves the WebView empty.
 */
package com.zenvebex.proximity.ui.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.zenvebex.proximity.ProximitySDK;
import com.zenvebex.proximity.R;
import com.zenvebex.proximity.model.adv.Adv;
import com.zenvebex.proximity.model.adv.Content;
import com.zenvebex.proximity.ui.activity.base.ContentActivity;

/**
 * Activity for html and link content
 *
 */
public class WebActivity extends ContentActivity {

    //region [Classes]

    /**
     * Web client (handles show/hide of progress bar)
     */
    protected class WebClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Runs at every page start, so each navigation inside the WebView shows the progress
            // bar again.
            WebActivity.this.progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            WebActivity.this.progressBar.setVisibility(View.GONE);
        }

        /**
         * This overload is used from API 23 and the deprecated one below on older releases. Both
         * hide the progress bar so it does not stay up after a failed load.
         */
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            WebActivity.this.progressBar.setVisibility(View.GONE);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            WebActivity.this.progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Chrome client (asks the user before granting the geolocation permission to pages)
     */
    protected class ChromeClient extends WebChromeClient {

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // While the activity is finishing, no dialog is shown and the request is denied
            // straight away.
            if (WebActivity.this.isFinishing()) {
                callback.invoke(origin, false, false);
                return;
            }
            // The callback's third argument is false on every path, so the choice is not kept and
            // the page is asked again on its next request. OK grants access; Cancel or cancelling
            // the dialog denies it.
            new AlertDialog.Builder(WebActivity.this)
                    .setMessage(origin + " would like to use your location")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callback.invoke(origin, true, false);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callback.invoke(origin, false, false);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            callback.invoke(origin, false, false);
                        }
                    })
                    .show();
        }

    }

    //endregion

    //region [Fields]

    /**
     * The ProgressBar
     */
    private ProgressBar progressBar;

    /**
     * The WebViewClient
     */
    protected WebClient webClient = new WebClient();

    /**
     * The WebChromeClient
     */
    protected ChromeClient chromeClient = new ChromeClient();

    //endregion

    //region [ContentActivity methods]

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onContentCreate(@NonNull Adv adv, @NonNull Content content, Bundle savedInstanceState) {
        setContentView(R.layout.com_zenvebex_activity_web);

        // Assigned before any load starts, because every WebClient callback changes its
        // visibility.
        this.progressBar = (ProgressBar) findViewById(R.id.com_zenvebex_activity_web_progressbar);

        WebView webView = (WebView) findViewById(R.id.com_zenvebex_activity_web_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setGeolocationEnabled(true);
        // Turning the app cache off and using LOAD_NO_CACHE makes each load fetch from the network
        // instead of reusing stored responses.
        webView.getSettings().setAppCacheEnabled(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebViewClient(this.webClient);
        webView.setWebChromeClient(this.chromeClient);
        // A switch on a String throws NullPointerException if the type is null. Types other than
        // html and link match no case, and nothing is loaded.
        switch (content.getType()) {
            case "html":
                // The source here is the markup itself, not a location to fetch.
                webView.loadData(content.getSource(), "text/html", "utf-8");
                break;

            case "link":
                Uri.Builder urlBuilder = Uri.parse(content.getSource()).buildUpon();

                // add informations
                if (ProximitySDK.isInitialized()) {
                    // Each appendQueryParameter encodes its value and adds it after any query the
                    // source already has: a source whose query is a=1 ends up with a=1&jta=…&jti=…
                    // and so on. Without an initialized SDK, the link opens exactly as given.
                    ProximitySDK sdk = ProximitySDK.getInstance();
                    // Values come from the SDK (API key, advertising identifier, installation id),
                    // from the adv (campaign id, rule id, place id of its event) and from the
                    // content id.
                    urlBuilder.appendQueryParameter("jta", sdk.getApiKey());
                    urlBuilder.appendQueryParameter("jti", sdk.getAdvertisingIdentifier());
                    urlBuilder.appendQueryParameter("jtu", sdk.getInstallationId());
                    urlBuilder.appendQueryParameter("jtc", adv.getCampaignId());
                    urlBuilder.appendQueryParameter("jtr", adv.getRuleId());
                    urlBuilder.appendQueryParameter("jtp", adv.getEvent().getPlaceId());
                    urlBuilder.appendQueryParameter("jto", content.getId());
                }

                webView.loadUrl(urlBuilder.toString());
                break;
        }
    }

    //endregion
}

/*
 * Base screen that shows an ad's content: onCreate reads an Adv and a Content from the launching
 * intent and closes the screen if either is missing, otherwise passing both to the subclass
 * through onContentCreate. When a subclass calls setContentView, any close, info and opt-out
 * buttons in the inflated layout get wired up. The info button slides an info panel in or out. The
 * opt-out button builds a signed opt-out URL from SDK credentials, the ad's identifiers and the
 * last known location, then opens it in an activity that can view it, using the adv field filled
 * in onCreate.
 */
package com.zenvebex.proximity.ui.activity.base;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewPropertyAnimator;

import com.zenvebex.proximity.ProximitySDK;
import com.zenvebex.proximity.R;
import com.zenvebex.proximity.manager.Factory;
import com.zenvebex.proximity.model.adv.Adv;
import com.zenvebex.proximity.model.adv.Content;
import com.zenvebex.proximity.model.appmanager.Endpoints;
import com.zenvebex.proximity.util.StringUtils;

public abstract class ContentActivity extends AppCompatActivity {

    /**
     * Intent extra keys under which the launcher must put Parcelable Adv and Content objects; both
     * are required or the screen finishes at once.
     */
    public static final String EXTRA_ADV = "adv";
    public static final String EXTRA_CONTENT = "content";

    private Adv adv;
    private Content content;

    @Override
    protected final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adv = getIntent().getParcelableExtra(EXTRA_ADV);
        content = getIntent().getParcelableExtra(EXTRA_CONTENT);

        if (adv == null || content == null) {
            // finish() does not end the method, so the return keeps onContentCreate from ever
            // receiving nulls.
            finish();
            return;
        }

        onContentCreate(adv, content, savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        View close = findViewById(R.id.com_zenvebex_activity_close_button);
        if (close != null) {
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }

        View infoButton = findViewById(R.id.com_zenvebex_activity_info_button);
        if (infoButton != null) {
            infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    animateInfoLayout();
                }
            });
        }

        View optoutButton = findViewById(R.id.com_zenvebex_activity_optout_button);
        if (optoutButton != null) {
            optoutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    optout();
                }
            });
        }
    }

    /**
     * Toggles the info panel: when it is INVISIBLE it slides in from the left while fading in;
     * otherwise it slides back out to the left, fading out, and becomes INVISIBLE at the end. Does
     * nothing if the layout has no info panel.
     */
    private void animateInfoLayout() {
        final View view = findViewById(R.id.com_zenvebex_activity_info_layout);

        if (view == null) {
            return;
        }

        // Both directions take 300 ms.
        int duration = 300;

        if (view.getVisibility() == View.INVISIBLE) {
            view.setVisibility(View.VISIBLE);

            // Starting at minus the width puts the panel fully left of its resting spot; e.g. a
            // 400 px wide panel starts at translationX -400 and animates to 0.
            int translateFrom = -view.getWidth();
            view.setTranslationX(translateFrom);
            view.setAlpha(0f);

            ViewPropertyAnimator animator = view.animate();
            // withLayer exists only from API 16, so older devices animate without a hardware
            // layer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection AndroidLintNewApi
                animator.withLayer();
            }
            animator.setDuration(duration);
            animator.translationX(0f);
            animator.alpha(1f);
            animator.setListener(new BaseAnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Re-applies the end values, since onAnimationEnd also runs when the animation
                    // is cancelled part way.
                    view.setTranslationX(0f);
                    view.setAlpha(1f);
                }
            });
            animator.start();

        } else {
            // Any visibility other than INVISIBLE, including GONE, takes this branch and slides
            // out.
            ViewPropertyAnimator animator = view.animate();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection AndroidLintNewApi
                animator.withLayer();
            }
            animator.setDuration(duration);
            animator.translationX(-view.getWidth());
            animator.alpha(0f);
            animator.setListener(new BaseAnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Hidden only after the slide so the fade stays visible; this INVISIBLE state
                    // is what the next tap checks to slide the panel back in.
                    view.setVisibility(View.INVISIBLE);
                }
            });
            animator.start();
        }
    }

    /**
     * Any exception while building or resolving the opt-out URL is swallowed, so a failure simply
     * leaves the tap without effect.
     */
    protected void optout() {
        try {
            Uri optoutUri = getOptoutUri(ContentActivity.this, adv);
            Intent optoutIntent = new Intent(Intent.ACTION_VIEW, optoutUri);
            // An empty result means no activity can take the implicit intent, so nothing is
            // launched rather than calling startActivity.
            if (!getPackageManager().queryIntentActivities(optoutIntent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty()) {
                //only start if some activity can handle the uri
                startActivity(optoutIntent);
                return;
            }
        } catch (Exception e) {
            //ignore
        }
    }

    /**
     * Returns the configured optout endpoint plus two query parameters: p, the colon-separated
     * payload in URL-safe Base64, and s, the HMAC-SHA256 of the unencoded payload keyed with the
     * SDK secret. Throws on any failure, which optout swallows.
     */
    protected static Uri getOptoutUri(Context context, Adv adv) throws Exception {
        ProximitySDK proximitySDK = ProximitySDK.getInstance();
        String apiKey = proximitySDK.getApiKey();
        String secret = proximitySDK.getSecret();
        String installationId = proximitySDK.getInstallationId();
        String idfa = proximitySDK.getAdvertisingIdentifier();

        Endpoints endpoints = Factory.getStorageManager(context).getEndpoints();

        // Field order: seconds, API key, the literal a, installation id, advertising id, campaign
        // id, rule id, place id, then lat,lng. Empty fields keep their colon so positions stay
        // fixed, e.g. T:K:a:I::C:R:P: with no advertising id and no location.
        StringBuilder sb = new StringBuilder();
        // Milliseconds divided by 1000 give whole seconds, truncated to int.
        sb.append((int) (System.currentTimeMillis() / 1000)).append(":");
        sb.append(apiKey).append(":");
        sb.append("a:");
        sb.append(installationId).append(":");
        if (!TextUtils.isEmpty(idfa)) {
            sb.append(idfa);
        }
        sb.append(":");
        sb.append(adv.getCampaignId()).append(":");
        sb.append(adv.getRuleId()).append(":");
        sb.append(adv.getEvent().getPlaceId());

        // Location is optional: when none is known, only the separator is written, leaving the
        // last field empty.
        Location location = Factory.getGeofenceManager(context).getLastKnownLocation();
        sb.append(":");
        if (location != null) {
            sb.append(location.getLatitude()).append(",").append(location.getLongitude());
        }

        String payload = sb.toString();
        String signature = StringUtils.hmacSha256(secret, payload);

        Uri.Builder builder = Uri.parse(endpoints.getOptout()).buildUpon();
        // URL_SAFE uses - and _ instead of + and /, and NO_WRAP omits line breaks, so the value is
        // a single token; the signature covers the same payload string.
        builder.appendQueryParameter("p", Base64.encodeToString(payload.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE));
        builder.appendQueryParameter("s", signature);
        return builder.build();
    }

    /**
     * Called only from onCreate after both extras were found; savedInstanceState is passed through
     * unchanged and may be null.
     */
    protected abstract void onContentCreate(@NonNull Adv adv, @NonNull Content content, Bundle savedInstanceState);

    /**
     * Gives empty bodies for every callback but onAnimationEnd, so the two listeners in
     * animateInfoLayout implement only the end step.
     */
    private abstract class BaseAnimatorListener implements Animator.AnimatorListener {

        @Override
        public void onAnimationStart(Animator animation) {
            //override me!
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            //override me!
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            //override me!
        }
    }
}

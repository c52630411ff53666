/*
 * Shows a splash screen that fades the logo in over 1.7 seconds, then slides the title text in
 * from the left over half a second. Only after that second animation ends does it open
 * EmozioniInApneaActivity and finish itself. The info line is built from an HTML string resource
 * with the app version inserted.
 */
package water.maken.emozioni;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import water.maken.tools.DeviceTools;

public class SplashActivity extends Activity {

    private TextView tv_splash;
    private TextView tv_info;
    private ImageView logo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        tv_splash = (TextView) findViewById(R.id.tv_splashscreen);
        tv_info = (TextView) findViewById(R.id.tv_info);
        logo = (ImageView) findViewById(R.id.logo_emozioni);
        // Kept invisible until the slide starts, so the text does not appear before the logo has
        // faded in.
        tv_splash.setVisibility(View.INVISIBLE);

        Resources res = getResources();
        String version = DeviceTools.AppVersion(this);
        // The splash_text resource is a format string; its placeholder receives the version text.
        Spanned text = Html.fromHtml(String.format(res.getString(R.string.splash_text), version));
        tv_info.setText(text);
        tv_splash.setText("Pesca Sub\nEmozioni in Apnea");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Started from onStart, so the sequence runs again if the activity returns to the
        // foreground before finishing.
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(1700);
        // fillAfter keeps the final state, so the logo stays fully visible after the fade.
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Starting at minus the view's width places the text one full width to the left,
                // so it slides in to its laid-out place.
                Animation slideAnimation = new TranslateAnimation(-tv_splash.getWidth(), 0f, 0f, 0f);
                slideAnimation.setDuration(500);
                slideAnimation.setFillAfter(true);
                slideAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        tv_splash.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Finishing removes the splash from the back stack, so back from the main
                        // screen does not return here.
                        Intent i = new Intent(SplashActivity.this, EmozioniInApneaActivity.class);
                        startActivity(i);
                        finish();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                tv_splash.startAnimation(slideAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        logo.startAnimation(anim);
    }

}

/*
 * Hides the given layout on construction and shows it only when onAdLoaded is called; the other ad
 * callbacks leave it hidden.
 */
package water.maken.listeners;

import android.view.View;
import android.widget.LinearLayout;

public class AdListner {

    private LinearLayout layout;

    public AdListner(LinearLayout container) {
        layout = container;
        layout.setVisibility(View.GONE);
    }

    public void onAdLoaded() {
        layout.setVisibility(View.VISIBLE);
    }

    public void onAdFailedToLoad(int i) {}

    public void onAdOpened() {}

    public void onAdLeftApplication() {}

}

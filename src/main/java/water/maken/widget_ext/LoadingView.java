/*
 * Switches a screen between its content, a loading panel and a retry panel, using views looked up
 * by id in an activity or an inflated view. The master layout holds both panels. ShowLoading and
 * ShowRetry reveal it with one panel each, while HideLoading and HideRetry hide it. Content views
 * registered with addViewHS are hidden while the overlay is up and made visible again when it
 * goes.
 */
package water.maken.widget_ext;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import water.maken.emozioni.R;

public class LoadingView {
    private LinearLayout master_layout;
    private LinearLayout loading_layout, retry_layout;
    /**
     * Held as weak references so this helper does not keep registered views alive. Collected
     * entries are skipped but never removed from the list.
     */
    private List<WeakReference<View>> viewHS = new ArrayList<>();
    private Button retry_button;

    private TextView loading_tv;

    /**
     * The layout must contain master_layout and retry_container, or setting their visibility
     * throws a NullPointerException. The overlay starts hidden.
     */
    public LoadingView(Activity act) {
        master_layout = (LinearLayout) act.findViewById(R.id.master_layout);
        loading_layout = (LinearLayout) act.findViewById(R.id.loading_layout);
        retry_layout = (LinearLayout) act.findViewById(R.id.retry_container);
        retry_button = (Button) act.findViewById(R.id.retry_button);
        loading_tv = (TextView) act.findViewById(R.id.tv_loading_msg);
        master_layout.setVisibility(View.GONE);
        retry_layout.setVisibility(View.GONE);
    }

    public LoadingView(View view) {
        master_layout = (LinearLayout) view.findViewById(R.id.master_layout);
        loading_layout = (LinearLayout) view.findViewById(R.id.loading_layout);
        retry_layout = (LinearLayout) view.findViewById(R.id.retry_container);
        retry_button = (Button) view.findViewById(R.id.retry_button);
        loading_tv = (TextView) view.findViewById(R.id.tv_loading_msg);
        master_layout.setVisibility(View.GONE);
        retry_layout.setVisibility(View.GONE);
    }

    public void addViewHS(View v) {
        viewHS.add(new WeakReference<View>(v));
    }

    public LoadingView(Activity act, String message) {
        this(act);
        loading_tv.setText(message);
    }

    public void setMessage(String msg) {
        loading_tv.setText(msg);
    }

    /**
     * The text-setting constructors take only an Activity. A View-based instance sets its text
     * through setMessage and ShowRetry.
     */
    public LoadingView(Activity act, String loadingText, String retryText) {
        this(act, loadingText);
        retry_button.setText(retryText);
    }

    public void setOnRetryClickListner(View.OnClickListener onRetryClickListner) {
        retry_button.setOnClickListener(onRetryClickListner);
    }

    public void ShowLoading() {
        for (WeakReference v : viewHS) {
            // the referenced view may already have been collected
            View view = (View) v.get();
            if (view != null)
                view.setVisibility(View.GONE);
        }
        master_layout.setVisibility(View.VISIBLE);
        loading_layout.setVisibility(View.VISIBLE);
        retry_layout.setVisibility(View.GONE);
    }

    /**
     * Registered views become VISIBLE whatever their visibility was before ShowLoading. The inner
     * panels keep their state under the hidden master layout.
     */
    public void HideLoading() {
        for (WeakReference v : viewHS) {
            View view = (View) v.get();
            if (view != null)
                view.setVisibility(View.VISIBLE);
        }
        master_layout.setVisibility(View.GONE);
    }

    public void ShowRetry(String msg) {
        for (WeakReference v : viewHS) {
            View view = (View) v.get();
            if (view != null)
                view.setVisibility(View.GONE);
        }
        // The retry message goes on the button itself, replacing any retryText set in the
        // constructor.
        retry_button.setText(msg);
        master_layout.setVisibility(View.VISIBLE);
        loading_layout.setVisibility(View.GONE);
        retry_layout.setVisibility(View.VISIBLE);
    }

    public void HideRetry() {
        HideLoading();
    }
}

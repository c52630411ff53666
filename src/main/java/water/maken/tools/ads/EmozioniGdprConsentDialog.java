/*
 * Shows a consent dialog whose two buttons report PERSONALIZED or NON_PERSONALIZED to the
 * registered listener and then dismiss. Configuration is chained before showing: setListner and
 * setPrivacyUrl only store values. onCreateView applies the URL through init, so a URL set after
 * the view exists is not shown. Cancelling with back or an outside touch closes the dialog without
 * calling the listener.
 */
package water.maken.tools.ads;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.consent.ConsentStatus;

import water.maken.emozioni.R;

public class EmozioniGdprConsentDialog extends DialogFragment {


    private TextView tvPrivacyUrl;
    private EmozioniGdprConsentDialogListener listener;
    private String privacyUrl;


    public EmozioniGdprConsentDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    public interface EmozioniGdprConsentDialogListener {
        void OnFormClosed(ConsentStatus status);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_gdpr_dialog, container, false);

        tvPrivacyUrl = (TextView)v.findViewById(R.id.tv_privacy);

        v.findViewById(R.id.btn_yes_personalized).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is optional; without one, a button only dismisses the dialog.
                if (listener != null)
                    listener.OnFormClosed(ConsentStatus.PERSONALIZED);
                EmozioniGdprConsentDialog.this.dismiss();
            }
        });

        v.findViewById(R.id.btn_no_personalized).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.OnFormClosed(ConsentStatus.NON_PERSONALIZED);
                EmozioniGdprConsentDialog.this.dismiss();
            }
        });
        // init must run after tvPrivacyUrl is bound above, because it changes that view.
        init();
        return v;

    }

    private void init()
    {
        setCancelable(true);
        hidePrivacyUrl();
        tvPrivacyUrl.setVisibility(View.GONE);
        // The link appears only when a URL was set before the view was created, and tapping it
        // opens the URL in a browser.
        if (privacyUrl != null) {
            tvPrivacyUrl.setVisibility(View.VISIBLE);
            tvPrivacyUrl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(privacyUrl));
                    getContext().startActivity(browserIntent);
                }
            });
        }

    }

    @Override
    public void onStart() {
        super.onStart();

        // safety check
        Dialog dialog = getDialog();

        // getDialog returns null when the fragment is used as an embedded view rather than a
        // dialog. Otherwise the window is stretched to full width with content height.
        if (dialog != null) {
            dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        }

    }

    public EmozioniGdprConsentDialog setListner(EmozioniGdprConsentDialogListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Needs the view to exist, since tvPrivacyUrl is bound only in onCreateView.
     */
    public EmozioniGdprConsentDialog hidePrivacyUrl() {
        tvPrivacyUrl.setVisibility(View.GONE);
        return this;
    }

    public EmozioniGdprConsentDialog setPrivacyUrl(String url) {
        privacyUrl = url;
        return this;
    }
}

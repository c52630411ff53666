package water.maken.tools.ads;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.consent.ConsentStatus;

import water.maken.emozioni.R;
import water.maken.tools.Permissions;
import water.maken.tools.StringUtils;

/**
 * Lets the user pick AdMob or ZenveBex. ZenveBex can be saved only once the coarse location
 * permission is granted.
 */
public class AdsProviderChoiceDialog extends DialogFragment implements View.OnClickListener {
    /**
     * The request code checked in onRequestPermissionsResult.
     */
    public static final int PermissionCoarseLocation = 100;
    private TextView tvPrivacyUrl;
    private TextView tvZenveBex;
    private TextView tvAdMob;
    private AppCompatButton saveButton;

    private AdsProviderDialogListner listner;
    private EAdsProvider provider;
    private String privacyUrl;


    public interface AdsProviderDialogListner {
        void onFormClosed();
    }

    public AdsProviderChoiceDialog() {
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
        View v = inflater.inflate(R.layout.fragment_ads_provide_choice, container, false);
        View tv1 = v.findViewById(R.id.tv_zenvebex);
        tv1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.zenvebex.com/privacy/kariboo/publisher"));
                getContext().startActivity(browserIntent);
            }
        });

        tvPrivacyUrl = (TextView)v.findViewById(R.id.tv_privacy);
        tvZenveBex = (TextView)v.findViewById(R.id.tv_choice_zenvebex);
        tvAdMob = (TextView)v.findViewById(R.id.tv_choice_admob);
        saveButton = (AppCompatButton)v.findViewById(R.id.btn_save);

        tvZenveBex.setText(StringUtils.fromHtml(getString(R.string.zenvebex_provider)));
        tvAdMob.setText(StringUtils.fromHtml(getString(R.string.admob_provider)));

        tvZenveBex.setOnClickListener(this);
        tvAdMob.setOnClickListener(this);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // AdsProvider persists the choice immediately, before the listener is told.
                AdsProvider.getInstance().setProvider(provider);
                AdsProviderChoiceDialog.this.dismiss();
                if (listner != null)
                    listner.onFormClosed();
            }
        });


        // If the user has no choice to take, preselect the current provider
        if (!AdsProvider.getInstance().hasUserTakeChoice()) {
            // Preselects through onClick. If ZenveBex is current and the permission is missing,
            // this also asks for the permission.
            onClick(AdsProvider.getInstance().isProviderAdbMob() ? tvAdMob : tvZenveBex);
        }

        TextView tvSpiege = (TextView)v.findViewById(R.id.tv_spiegone);
        tvSpiege.setText(StringUtils.fromHtml(getString(R.string.pesca_sub_ads_spiegone)));

        // Must run after the views are bound, because init uses tvPrivacyUrl.
        init();
        return v;

    }

    @Override
    public void onClick(View view) {
        // Both buttons are reset first, so only the clicked one ends up highlighted.
        tvZenveBex.setBackground(getResources().getDrawable(R.drawable.button_choice));
        tvAdMob.setBackground(getResources().getDrawable(R.drawable.button_choice));

        (view.getId() == tvZenveBex.getId() ? tvZenveBex : tvAdMob).setBackground(getResources().getDrawable(R.drawable.button_choice_selected));

        // If we have selected ZenveBex, verify the permission
        saveButton.setEnabled(view.getId() == tvAdMob.getId() ? true : false);
        // The provider defaults to AdMob, so a ZenveBex click without the permission never leaves
        // ZenveBex selected. Save also stays disabled then.
        provider = EAdsProvider.AdMob;
        if (view.getId() == tvZenveBex.getId()) {
            if (!ZenveBexUtils.arePermissionRequestedSet(this.getActivity())) {
                // The selection is completed in onRequestPermissionsResult.
                Permissions.requestPermission(ZenveBexUtils.JOIN_TAG_PERMISSION, getActivity(), PermissionCoarseLocation);
                return;
            } else {
                provider = EAdsProvider.ZenveBex;
                saveButton.setEnabled(true);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // I'm only interested in request Coarse location
        if (requestCode != PermissionCoarseLocation)
            return;

        // If every permission is granted select ZenveBex, otherwise clear the ZenveBex selection
        if (grantResults.length > 0) {
            for (int i = 0; i < grantResults.length; i++) {
                // Any single denial clears the ZenveBex highlight. The provider stays AdMob and
                // save stays disabled.
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    tvZenveBex.setBackground(getResources().getDrawable(R.drawable.button_choice));
                    return;
                }
            }
        } else {
            // An interrupted request delivers no result and grants nothing, as a denial.
            tvZenveBex.setBackground(getResources().getDrawable(R.drawable.button_choice));
            return;
        }

        provider = EAdsProvider.ZenveBex;
        saveButton.setEnabled(true);
    }

    private void init()
    {
        // Not cancelable while the user still owes a choice. When the current provider is ZenveBex,
        // cancelable only if the permission is granted. Otherwise cancelable.
        setCancelable(AdsProvider.getInstance().hasUserTakeChoice() ? false : AdsProvider.getInstance().isProviderZenveBex() ? ZenveBexUtils.arePermissionRequestedSet(getActivity()) : true);
        hidePrivacyUrl();
        tvPrivacyUrl.setVisibility(View.GONE);
        // privacyUrl is read only here, so setPrivacyUrl must be called before the view is
        // created.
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

        if (dialog != null) {
            // Full width, with the height wrapping the content.
            dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        }

    }

    public void setListner(AdsProviderDialogListner listner) {
        this.listner = listner;
    }

    /**
     * Valid only after onCreateView has bound tvPrivacyUrl.
     */
    public AdsProviderChoiceDialog hidePrivacyUrl() {
        tvPrivacyUrl.setVisibility(View.GONE);
        return this;
    }

    public AdsProviderChoiceDialog setPrivacyUrl(String url) {
        privacyUrl = url;
        return this;
    }

}

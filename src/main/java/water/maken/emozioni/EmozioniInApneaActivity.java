/*
 * Hosts the app's main screen: a toolbar with a navigation drawer, a tab pager of section lists, a
 * scrolling marquee and a bottom bar of shortcuts. Start-up runs in a fixed order. onCreate sets
 * up the toolbar and drawer, init makes sure the mandatory permissions are granted, and only then
 * does runFirstInstallation start the FirstInstallation task. That task's success callback opens
 * any deep-linked screen, builds the tabs and loads the marquee. The drawer and bottom bar mostly
 * launch other activities or show the ad provider and consent dialogs, which live in the support
 * FragmentManager under fixed tags, while onResume and onPause keep the login header, the marquee
 * and a token broadcast receiver in step with the activity's visibility.
 */
package water.maken.emozioni;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import net_utils.maken.com.netutils.RestController;
import net_utils.maken.com.netutils.interfaces.IRestRequestListener;
import net_utils.maken.com.netutils.models.RestRequest;

import org.json.JSONObject;

import water.maken.constats.Constats;
import water.maken.enums.EFirstInstallationResult;
import water.maken.enums.EGCM_MessageType;
import water.maken.enums.SectionType;
import water.maken.fragments.SectionFragment;
import water.maken.intefaces.IAfterInstallation;
import water.maken.model.Token;
import water.maken.model.User;
import water.maken.task.FirstInstallation;
import water.maken.tools.DeviceTools;
import water.maken.tools.ImageTools;
import water.maken.tools.NotificationUtils;
import water.maken.tools.Permissions;
import water.maken.tools.Settings;
import water.maken.tools.SnackBarUtils;
import water.maken.tools.StringUtils;
import water.maken.tools.Tools;
import water.maken.tools.ads.AdMobUtils;
import water.maken.tools.ads.AdsProvider;
import water.maken.tools.ads.AdsProviderChoiceDialog;
import water.maken.tools.ads.EmozioniGdprConsentDialog;

/**
 * The activity is its own drawer listener, so navigationView hands every drawer tap to
 * onNavigationItemSelected.
 */
public class EmozioniInApneaActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    private ViewPager mViewPager;
    private TabLayout tabLayout;
    /**
     * Set by onPause and never cleared, so every onResume after the first pause reloads the
     * marquee, while the very first resume leaves that to the installation callback.
     */
    private boolean paused;
    private DrawerLayout mDrawerLayout;
    private NavigationView navigationView;
    private BroadcastReceiver mMessageReceiver;
    private IntentFilter intent_filter;
    /**
     * Set to true after a failed installation attempt and to false after a successful one.
     */
    private boolean hasErrors;
    private ConsentForm consentForm;
    /**
     * Kept from onCreateOptionsMenu so checkUserLogged can change its visibility later; it is null
     * until the menu has been created, which is why both users check it.
     */
    private MenuItem lastUserEventMenuItem;

    /**
     * Both must be granted before the first-installation task runs; init checks them on every
     * creation of the activity.
     */
    private final String[] mandatory_permissions=
            new String[]{
                    Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
    /**
     * Request code that routes the permission answer back to the installation branch of
     * onRequestPermissionsResult.
     */
    private final int PERMISSION_REQUEST_FIRST_FIRST_INSTALLATION=11;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getResources().getString(R.string.app_name));
        setContentView(R.layout.main);
        // Settings.init runs before init(), so the installation task and the user checks that
        // follow can read settings.
        Settings.init(this);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        // The app name is wrapped in an HTML font tag whose color comes from a string resource and
        // then parsed by fromHtml into styled text; a color string of #ffffff, for example, yields
        // <font color=#ffffff>name</font>.
        String title=String.format("<font color=%s>%s</font>",getString(R.string.action_bar_title_color),getString(R.string.app_name));
        getSupportActionBar().setTitle(StringUtils.fromHtml(title));



        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Invalidating the options menu on every open and close makes it rebuild, which reruns
        // onCreateOptionsMenu and recomputes the users_events item from the stored user state.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(
                this, mDrawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();
            }
        };
        // syncState aligns the toggle's indicator with the drawer's current state; the hamburger
        // icon set a few lines below then replaces that indicator on the toolbar.
        drawerToggle.syncState();
        mDrawerLayout.addDrawerListener(drawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_action_hamburger);
        DeviceTools.getScreenSizeInPixel();
        // init may return early to wait for a permission answer, so the tabs need not exist when
        // onCreate ends; mViewPager stays null until an installation attempt succeeds.
        init();
        // The receiver is only built here; onResume registers it and onPause unregisters it, so it
        // listens only while the activity is in the foreground.
        intent_filter=new IntentFilter("GCM_TOKEN_ACQUIRED");
        mMessageReceiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts without extras are ignored; otherwise the token extra is only logged.
                if (intent.getExtras()==null)
                    return;
                String token = intent.getExtras().getString("token");
                Log.v("GCM","received token intent:"+token);

            }
        };

    }

    /**
     * Asks for the mandatory permissions if any is missing and stops; the answer arrives in
     * onRequestPermissionsResult, which resumes the flow. When all are already granted it goes
     * straight to the installation.
     */
    private void init() {
        if (!Permissions.checkPermission(mandatory_permissions,this)) {
            Permissions.requestPermission(mandatory_permissions,this,PERMISSION_REQUEST_FIRST_FIRST_INSTALLATION);
            return;
        }
        runFirstInstallation();
    }

    /**
     * Shows an indefinite error snackbar whose action calls init again, so the user can repeat the
     * permission request as many times as needed.
     */
    private void requestMandatoryPermissions() {
            Snackbar snackbar= SnackBarUtils.getErrorSnackBar(
             mDrawerLayout,
                     getString(R.string.permissions_fault),Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(R.string.request, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    init();
                }
            });
        snackbar.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Two request codes are handled: the installation permissions, and the coarse-location
        // request raised by the ads provider dialog, which is forwarded to that dialog fragment.
        switch (requestCode) {
            case PERMISSION_REQUEST_FIRST_FIRST_INSTALLATION: {
                // An empty grantResults array, as when the request is interrupted, is not treated
                // as a denial and falls through to the installation; one denied entry is enough to
                // stop and show the retry snackbar instead.
                if (grantResults.length > 0) {
                    for(int result: grantResults) {
                        if (result == PackageManager.PERMISSION_DENIED) {
                            //richiedere obbligatoriamente i permessi mancanti sfruttando una snackbar
                            requestMandatoryPermissions();

                            return;
                        }
                    }
                }
                runFirstInstallation();
            }
            break;
            case AdsProviderChoiceDialog.PermissionCoarseLocation: {
               // The tag must match the one used in showAdsProviderChoiceDialog; if that dialog is
               // no longer attached, the result is dropped.
               Fragment f=getSupportFragmentManager().findFragmentByTag("AdsProvideChoice");
                if (f!=null)
                    f.onRequestPermissionsResult(requestCode,permissions,grantResults);
            }
        }
    }





    /**
     * Builds the tab pager; it runs only from the successful installation callback, so every other
     * use of mViewPager has to allow for null.
     */
    private void initSectionsFragment() {

        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mViewPager.setAdapter(new AppSectionsPagerAdapter(getSupportFragmentManager()));
        // setupWithViewPager creates one tab per adapter page and takes each tab's text from
        // getPageTitle.
        tabLayout.setupWithViewPager(mViewPager);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            // Tapping the tab that is already selected scrolls that section back to the top;
            // getItem returns the adapter's stored fragment for the position rather than building
            // a new one.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                Log.v("TEST","onTabReselected:"+tab.getPosition());
                ((SectionFragment)((AppSectionsPagerAdapter)mViewPager.getAdapter()).getItem(tab.getPosition())).scrollOnTop();
            }
        });

    }

    /**
     * Creates the image directory and starts the FirstInstallation task, passing the platform
     * FragmentManager rather than the support one. The retry actions call this whole method again,
     * directory step included.
     */
    private void runFirstInstallation() {
        ImageTools.createImageDirectory();
        final Activity context=this;
       new FirstInstallation(this, getFragmentManager(), new IAfterInstallation() {
           @Override
           public void afterInstallationCallback(boolean success, EFirstInstallationResult result) {
              if (success) {
                  // Deep links are handled first, so a linked screen is started before the tabs
                  // and marquee load behind it.
                  openViewFromBundleData();
                  initSectionsFragment();
                  hasErrors=false;
                  loadTextMarquee();
                  Tools.showVoteForAppDialog(context);
              } else {
                  hasErrors=true;
                  // Only the no-internet and server-token failures show a retry snackbar; any
                  // other failure result just sets hasErrors and leaves the screen without tabs.
                  if (result == EFirstInstallationResult.NO_INTERNET) {
                      Snackbar snackbar=Snackbar.make(mDrawerLayout, R.string.no_internet_connection_it,Snackbar.LENGTH_INDEFINITE)
                              .setAction(R.string.retry, new View.OnClickListener() {
                                  @Override
                                  public void onClick(View view) {
                                      runFirstInstallation();
                                  }
                              });
                      // Both failure snackbars get the ko_sb background color so they read as
                      // errors.
                      snackbar.getView().setBackgroundColor(ContextCompat.getColor(context, R.color.ko_sb));
                      snackbar.show();
                 }
                 else
                     if (result==EFirstInstallationResult.PESCASUB_TOKEN_UNAVAILABLE) {
                      // The message resource is a format string that receives the app name.
                      String errorMessage=String.format(getString(R.string.missing_pesca_sub_server_communication),
                                      getString(R.string.app_name));
                        Snackbar snackbar= Snackbar.make(mDrawerLayout, errorMessage,Snackbar.LENGTH_INDEFINITE)
                              .setAction(R.string.retry, new View.OnClickListener() {
                                  @Override
                                  public void onClick(View view) {
                                      runFirstInstallation();
                                  }
                              });
                      snackbar.getView().setBackgroundColor(ContextCompat.getColor(context, R.color.ko_sb));
                      snackbar.show();
                 }
              }
          }
      }).execute();
    }

    /**
     * Asks the consent SDK to update the status for the publisher id. Only when the request
     * location is in the EEA or unknown and the status is still UNKNOWN does it show the app's own
     * consent dialog; any other status leaves things as they are, and a failed update is only
     * logged.
     */
    private void checkGDPRConsent() {
        final Activity activity=this;
        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        String[] publisherIds = {getString(R.string.ads_pub_id)};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                Log.v("ConsentInformation","conset info updated");
                // User's consent status successfully updated.
                if(ConsentInformation.getInstance(activity).isRequestLocationInEeaOrUnknown()) {
                    Log.v("ConsentInformation","user is located in EU zone");
                    Log.v("ConsentInformation","ConsentStatus:"+consentStatus.toString());
                    if (consentStatus==ConsentStatus.UNKNOWN)
                        showEmozioniGpdrConsentForm();
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                Log.v("ConsentInformation","conset info failed to updated: "+errorDescription);
                // User's consent status failed to update.
            }
        });


    }

    /**
     * Shows the ads-provider dialog unless AdsProvider.isUserChoiceMandatory returns true. Any
     * earlier instance under the same tag is removed in the same transaction, so at most one is
     * attached. commitAllowingStateLoss lets the commit happen even after the activity state was
     * saved, at the cost that the dialog may not survive a restore.
     */
    private void showAdsProviderChoiceDialog() {
        if (AdsProvider.getInstance().isUserChoiceMandatory())
            return;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("AdsProvideChoice");
        if (prev != null) {
                ft.remove(prev);
        }
        ft.addToBackStack(null);

        AdsProviderChoiceDialog newFragment = new AdsProviderChoiceDialog().setPrivacyUrl("http://www.divingapp.example/privacy.txt");
        newFragment.setListner(new AdsProviderChoiceDialog.AdsProviderDialogListner() {
            @Override
            public void onFormClosed() {
               // Marks the choice as made, then either goes on to the consent check when the
               // chosen provider is AdMob, or relaunches the app through its launch intent with
               // CLEAR_TOP and finishes this activity.
               AdsProvider.getInstance().setUserChoiceDone();
               if (AdsProvider.getInstance().isProviderAdbMob())
                   checkGDPRConsent();
               else {
                   //restart the application
                   Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                   mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                   startActivity(mStartActivity);
                   finish();
               }
            }
        });
        ft.add(newFragment, "AdsProvideChoice");
        ft.commitAllowingStateLoss();
    }




    /**
     * Uses the same replace-by-tag pattern as the ads dialog, under the tag "dialog". When the
     * dialog closes, the ad setup is told whether the status is PERSONALIZED, and the status is
     * then stored in ConsentInformation.
     */
    private void showEmozioniGpdrConsentForm() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        final Activity activity=this;
        EmozioniGdprConsentDialog emozioniGdprConsentDialog=new EmozioniGdprConsentDialog()
                .setPrivacyUrl("http://www.divingapp.example/privacy.txt");
        emozioniGdprConsentDialog.setListner(new EmozioniGdprConsentDialog.EmozioniGdprConsentDialogListener() {
            @Override
            public void OnFormClosed(ConsentStatus status) {
                Log.v("ConsentEmozioni","user choose for consent: "+status);
                AdMobUtils.updateUserConsent(activity,(status==ConsentStatus.PERSONALIZED));
                ConsentInformation.getInstance(activity).setConsentStatus(status);
            }
        });
        ft.add(emozioniGdprConsentDialog, "dialog");
        ft.commitAllowingStateLoss();
    }


    /**
     * Builds the consent SDK's own form with both the personalized and the non-personalized
     * option. The form is shown from onConsentFormLoaded because it can only be displayed once
     * load(), called last, has finished.
     */
    private void showAdMobConsentForm() {
        final Activity activity=this;
        URL privacyUrl = null;
        try {
            privacyUrl = new URL("http://www.divingapp.example/privacy.txt");
        } catch (MalformedURLException e) {
            e.printStackTrace();
            Log.v("ConsentInformation","privacyUrl malformed:"+e.getMessage());
        }
        consentForm = new ConsentForm.Builder(this, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        Log.v("ConsentInformation","consent form loaded");
                        // Consent form loaded successfully.
                        consentForm.show();
                    }

                    @Override
                    public void onConsentFormOpened() {
                        // Consent form was displayed.
                    }

                    // Only whether the status is PERSONALIZED is passed on; the userPrefersAdFree
                    // flag is not read.
                    @Override
                    public void onConsentFormClosed(
                            ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        Log.v("ConsentInformation","user choose for consent: "+consentStatus);
                        AdMobUtils.updateUserConsent(activity,(consentStatus==ConsentStatus.PERSONALIZED));

                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        Log.v("ConsentInformation","consent form error:"+errorDescription);
                        // Consent form error.
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build();
        consentForm.load();
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    /**
     * Hides the marquee before sending the request, so no stale text shows while waiting. The
     * current token is sent with the get_text_marquee call, and the view becomes visible only when
     * the transport succeeds, the JSON error field is false and a marquee string is present.
     */
    private void loadTextMarquee() {
        RestRequest rr = RestController.getRestRequest("get_text_marquee");
        rr.addValue("token", Token.getToken());
        findViewById(R.id.marque_scrolling_text).setVisibility(View.GONE);
        RestController.executeRestRequest(rr, new IRestRequestListener() {
            @Override
            public void onPostExecute(JSONObject result, boolean error) {
                TextView btextMarqueeTV = (TextView) EmozioniInApneaActivity.this.findViewById(R.id.marque_scrolling_text);
                if (error) {
                    btextMarqueeTV.setVisibility(View.GONE);
                } else {
                    try {
                        boolean err = result.getBoolean("error");
                        if (err) {
                            btextMarqueeTV.setVisibility(View.GONE);
                            return;
                        }
                        // A missing error or marquee key throws a JSONException, caught below,
                        // which hides the view.
                        String s = result.getString("marquee");
                        btextMarqueeTV.setText(StringUtils.fromHtml(s));
                        // setSelected(true) is what makes a TextView ellipsized as a marquee start
                        // scrolling, and single-line mode keeps the text on one scrolling line.
                        btextMarqueeTV.setSelected(true);
                        btextMarqueeTV.setSingleLine(true);
                        btextMarqueeTV.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        btextMarqueeTV.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * analyse the data from the intent and open its activity
     */
    public boolean openViewFromBundleData() {
        // Returns false when the intent carries no data URI. The checks run in order on the
        // lower-cased string, so a link containing both id_post and passwordrecovery opens the
        // post.
        if (getIntent().getDataString()==null)
            return false;
       String data = getIntent().getDataString();
       if (data.toLowerCase().contains("id_post")) {
           // The post branch parses the lower-cased string, so the parameter name matches in any
           // case; for example ...?ID_POST=42 opens ViewPostActivity with id_post 42. The value
           // must be numeric for new Integer to succeed.
           Uri uri = Uri.parse(data.toLowerCase());
           Intent intent = new Intent(this, ViewPostActivity.class);
           intent.putExtra("id_post",new Integer(uri.getQueryParameter("id_post")));
           intent.putExtra("postTitle", "");
           intent.putExtra("postIconUrl", "");
           startActivity(intent);
           return true;
           }
        else if (data.toLowerCase().contains("passwordrecovery")) {
           Intent intent = new Intent(this,ResetPasswordActivity.class);
           // The recovery branch parses the original string, so the code parameter keeps its case;
           // id_user must be numeric.
           Uri uri = Uri.parse(data);
           intent.putExtra("id_user",new Integer(uri.getQueryParameter("id_user")));
           intent.putExtra("code",uri.getQueryParameter("code"));
           startActivity(intent);
           return true;
       }
       else if (data.toLowerCase().contains(Constats.USER_CONTROL_PAGE)) {
           Uri uri = Uri.parse(data);
           Set<String>params=Tools.getQueryParameterNames(uri);
           // The confirm activity opens, and this one finishes, only when both id_user and
           // confirm_code are present; without them nothing opens, but true is still returned.
           if (params.contains("id_user") && params.contains("confirm_code")) {
               Intent intent = new Intent(this,UserConfirm.class);
               intent.putExtra("id_user",String.valueOf(uri.getQueryParameter("id_user")));
               intent.putExtra("confirm_code",uri.getQueryParameter("confirm_code"));
               startActivity(intent);
               finish();
           }
           return true;
       }
        return false;
    }

    @Override
    public void onNewIntent(Intent data) {
        // Only intents whose extras carry id_notification are handled. Every known type selects
        // the first tab, once the installation has built the tabs (they start on the first one),
        // and that notification is cancelled afterwards.
        Bundle b=data.getExtras();
        if (b==null)
            return;
        if (b.containsKey("id_notification")) {
            EGCM_MessageType type =  EGCM_MessageType.fromInt(b.getInt("id_notification"));
            switch (type) {
                case COMMENT_ON_MY_POST:
                case COMMENT_ON_WRITTEN_POST:
                    if (mViewPager!=null) mViewPager.setCurrentItem(0,true);
                    break;
                case NEW_POST:
                    if (mViewPager!=null) mViewPager.setCurrentItem(0,true);
                    break;
            }
            NotificationUtils.CancelCurrentNotification(this, b.getInt("id_notification"));

        }
    }



    /**
     * Handlers call this after starting a screen so an open drawer is closed behind it.
     */
    private void toggleDrawer() {
        if(mDrawerLayout.isDrawerOpen(Gravity.LEFT))
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        else
            mDrawerLayout.openDrawer(Gravity.LEFT);
    }

    /**
     * Refreshes the drawer header from the user saved in shared settings. When logged in, the
     * header opens LoginActivity, the profile entry is hidden, the avatar comes from the saved
     * image file if it exists, and users_events follows isEnabled. When logged out, each of these
     * is reset and users_events is hidden.
     */
    private void checkUserLogged() {
        User u = User.LoadUserInSharedSettings();
        TextView userNameTV = (TextView) navigationView.getHeaderView(0).findViewById(R.id.tv_profile);
        SimpleDraweeView logoOV=(SimpleDraweeView) navigationView.getHeaderView(0).findViewById(R.id.app_logo);

        if (u!=null) {
            final Activity actTmp=this;
            navigationView.getHeaderView(0).setOnClickListener(new View.OnClickListener() {
                   @Override public void onClick(View v) {
                       Intent intent=new Intent(actTmp,LoginActivity.class);
                       startActivity(intent);

               }
               });
            navigationView.getMenu().findItem(R.id.profile_section).setVisible(false);
            File flogo=new File(Constats.LOGGED_USER_IMAGE_PATH);
            // If the file is missing, the logged-in branch leaves whatever images the two views
            // already show.
            if (flogo.exists()) {
                Uri uri = Uri.fromFile(flogo);
                logoOV.setImageURI(uri);
                ((SimpleDraweeView)findViewById(R.id.bb_user_icon)).setImageURI(uri);
            }
            userNameTV.setText(u.getUsername());
            if (lastUserEventMenuItem!=null)
                lastUserEventMenuItem.setVisible(u.isEnabled());
        }
        else {
            if (lastUserEventMenuItem!=null)
                lastUserEventMenuItem.setVisible(false);
            navigationView.getHeaderView(0).setOnClickListener(null);
            navigationView.getMenu().findItem(R.id.profile_section).setVisible(true);
            logoOV.setImageURI(Uri.parse("res:///" + R.drawable.logo));
            ((SimpleDraweeView)findViewById(R.id.bb_user_icon)).setImageURI(Uri.parse("res:///" + R.drawable.default_user));
            userNameTV.setText(R.string.app_name);
        }
    }

    public void cancelNotifications() {
        EGCM_MessageType[] notificationsID={EGCM_MessageType.NEW_POST,EGCM_MessageType.COMMENT_ON_MY_POST,EGCM_MessageType.COMMENT_ON_WRITTEN_POST};
    }

    @Override
    protected void onResume() {
        // checkUserLogged runs on every return to the screen, so the header reflects whichever
        // user is saved at that moment.
        super.onResume();
        checkUserLogged();
        cancelNotifications();
        // Registered here and released in onPause, so each registration is paired with one
        // unregistration.
        registerReceiver(mMessageReceiver, intent_filter);
        if (paused) {
            loadTextMarquee();

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused=true;
        unregisterReceiver(mMessageReceiver);
    }

    /**
     * Sets the content-type flags on every section fragment the adapter holds; mViewPager is
     * dereferenced, so the tabs must already exist.
     */
    private void updateSectionFragmentContentType() {
        Log.v("test","updateSectionFragmentContentType");
        AppSectionsPagerAdapter adapter=(AppSectionsPagerAdapter)mViewPager.getAdapter();
        for(Fragment f:adapter.fragments) {
            ((SectionFragment) f).setContentType(true,true);
        }

    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home button shows the hamburger icon, so it toggles the drawer instead of
            // navigating up.
            case android.R.id.home:
               toggleDrawer();
                return true;
            case R.id.users_events:
                startActivity(new Intent(this,UserLastEvents.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // Its first visibility comes from User.isUserSyncAndEnabled; checkUserLogged updates it
        // later through this field.
        lastUserEventMenuItem=menu.findItem(R.id.users_events);
        if (lastUserEventMenuItem!=null)
            lastUserEventMenuItem.setVisible(User.isUserSyncAndEnabled());
        return true;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {

        // Most entries close the drawer after acting; the minimum-measures, shop, website,
        // Instagram, Facebook and rating entries do not. An id without a case toggles the drawer
        // and returns false.
        switch (menuItem.getItemId()) {
            case R.id.nav_ads_choice:
                showAdsProviderChoiceDialog();
                toggleDrawer();
                return true;
            case R.id.nav_ads_consent:
                showEmozioniGpdrConsentForm();
                toggleDrawer();
                return true;
            case R.id.nav_notification_misure_minime:
                startActivity(new Intent(this,MisureMinimeActivity.class));
                return true;
            case R.id.nav_register:
                startActivity(new Intent(this,LoginActivity.class));
                toggleDrawer();
                return true;
            case R.id.nav_notification_shop:
                String url = getString(R.string.tshirt_web_site);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                return true;
            case R.id.nav_notification_website:
               url = getString(R.string.emozioni_web_site);
               i = new Intent(Intent.ACTION_VIEW);
               i.setData(Uri.parse(url));
               startActivity(i);
                return true;
            case R.id.nav_notification_instagram:
                // Targets the Instagram app's package first; if it is not installed, startActivity
                // throws ActivityNotFoundException and the same URI is opened by any viewer
                // instead.
                Uri uri = Uri.parse("http://instagram.com/_u/divingapp");
                Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);
                likeIng.setPackage("com.instagram.android");
                try {
                    startActivity(likeIng);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://instagram.com/_u/divingapp")));
                }
                return true;
            case R.id.nav_notification_fb:
                try {
                    Intent intentfb = new Intent(Intent.ACTION_VIEW);
                    // Tools.getFacebookPageURL builds the link from the page address; any
                    // exception while building or starting the intent returns false instead of
                    // crashing.
                    String facebookUrl=Tools.getFacebookPageURL(this,"http://www.facebook.com/divingapp");
                    intentfb.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    intentfb.setData(Uri.parse(facebookUrl));
                    startActivity(intentfb);

                } catch (Exception e) {
                    return false;
                }
                //se apri facebook non deve più tornare indietro
                return  true;
            case R.id.nav_notification_rate_app:
                try {
                    String appName = getPackageName();
                    Intent intentGp = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName));
                    intentGp.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(intentGp);

                } catch (Exception e) {
                    return false;
                }
                return  true;
            case R.id.nav_notification_about:
                startActivity(new Intent(this,InfoActivity.class));
                toggleDrawer();
                return true;
            case R.id.nav_notification_suggest_app:
                toggleDrawer();
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // The share body is the formatted invitation text, which receives the app name,
                // followed by the store link, offered through a chooser.
                String shareBody = String.format(getString(R.string.try_emozioni_app),getString(R.string.app_name)) +" "+Constats.APPLICATION_STORE_LINK;
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Ti consiglio l'applicazione Pesca Sub!");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sendIntent, "Consiglia Applicazione"));
                return true;
            case R.id.nav_notification_settings:
                startActivity(new Intent(this,NotificationSettings.class));
                toggleDrawer();
                return true;
            case R.id.nav_notification_write_us:
                toggleDrawer();
                new ReportABug(this, null).show();
                return true;


        }

        toggleDrawer();
        return false;

    }

    /**
     * Only the users map waits for the interstitial: the map activity starts in
     * onInterstitialClosed, so it opens after the ad is dismissed.
     */
    public void onBottomBarItemClick(View v) {
        switch (v.getId()) {
            case R.id.bb_search:
                startActivity(new Intent(this,SearchPostActivity.class));
                break;
            case R.id.bb_add_post:
                startActivity(new Intent(this,InsertPostActivity.class));
                break;
            case R.id.bb_all_users_map:
                final Activity activity=this;
                AdMobUtils.getInstance().showInterstitial(new AdMobUtils.AdMobInterstitialListner() {
                    @Override
                    public void onInterstitialClosed() {
                        Intent intent=new Intent(activity, AllUsersMap.class) ;
                        startActivity(intent);
                    }
                });
                break;
            case R.id.bb_trophy:
                startActivity(new Intent(this,BestUserActivity.class));break;
            case  R.id.bb_user:
                startActivity(new Intent(this, LoginActivity.class));break;

        }
    }

    /**
     * Keeps its own list of section fragments, one per SectionType from getSectionForPostList and
     * in that order, and serves them by position; the tab count, titles and pages all come from
     * this list.
     */
    public static class AppSectionsPagerAdapter extends FragmentPagerAdapter {

        private Fragment extra_fragment;
        private ArrayList<Fragment> fragments;

        public AppSectionsPagerAdapter(FragmentManager fm) {
            super(fm);
            fragments=new ArrayList<>();
            Iterator<SectionType>it = java.util.Arrays.asList(SectionType.getSectionForPostList()).iterator();
            while(it.hasNext()) {
                SectionType v= it.next();
                SectionFragment sectionFragment=new SectionFragment();
                Bundle b=new Bundle();
                // The section id goes into the arguments bundle, and the type is also set directly
                // through setType.
                b.putInt("section_type", v.getId());
                sectionFragment.setType(v);
                sectionFragment.setArguments(b);
                fragments.add(sectionFragment);
            }
        }

        @Override
        public String getPageTitle(int position) {
            // Each entry is cast to SectionFragment here, so any fragment added through
            // addFragment has to be one too.
            return ((SectionFragment) this.fragments.get(position)).getTitle();
        }

        @Override
        public Fragment getItem(int i) {
            return fragments.get(i);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }


        /**
         * Keeps at most one extra fragment: the previous one is taken out before the new one is
         * inserted, and the index counts positions after that removal. With sections [S0,S1,S2],
         * addFragment(A,1) gives [S0,A,S1,S2]; a later addFragment(B,3) first drops A to get
         * [S0,S1,S2], then puts B at position 3.
         */
        public void addFragment(Fragment fragment,int index) {
            if (this.extra_fragment!=null && fragments.contains(this.extra_fragment))
                fragments.remove(this.extra_fragment);

            this.extra_fragment=fragment;
            fragments.add(index,fragment);
        }

        /**
         * Returns the position of the first fragment whose type matches; when none matches, the
         * loop ends with the list size, for example 3 with three sections, one past the last tab.
         */
        public int getIndexFromSectionType(SectionType type) {
            int index=0;
            for(Fragment f:fragments) {
                SectionType t=((SectionFragment)f).getType();
                if (t==type)
                    return index;
                index++;
            }
            return index;
        }
    }

}

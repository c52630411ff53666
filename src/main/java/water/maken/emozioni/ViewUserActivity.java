/*
 * Shows a user's profile: name, profile image, activity statistics, a button to the user's posts,
 * a map and a private message action. Each onResume calls refreshUserInfo, which fetches the
 * "get_user" record for the id in the launching intent and builds userLoaded from it. setUpUserUI
 * then fills the views from userLoaded and finally calls setUpMap. The map's async callback
 * onMapReady reveals the map section. userLoaded stays null until the first successful fetch, and
 * MainImageClick does nothing until then.
 */
package water.maken.emozioni;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import java.io.File;
import java.text.NumberFormat;
import java.util.Locale;

import net_utils.maken.com.netutils.RestController;
import net_utils.maken.com.netutils.interfaces.IRestImageDownload;
import net_utils.maken.com.netutils.interfaces.IRestRequestListener;
import net_utils.maken.com.netutils.models.RestRequest;

import org.json.JSONObject;

import water.maken.constats.Constats;
import water.maken.model.Token;
import water.maken.model.User;
import water.maken.tools.DeviceTools;
import water.maken.tools.MapTools;
import water.maken.tools.Permissions;
import water.maken.tools.StringUtils;
import water.maken.widget_ext.LoadingView;
import water.maken.widget_ext.YesNoDialog;

public class ViewUserActivity extends AppCompatActivity implements OnMapReadyCallback {
    /**
     * Kept so that onDestroy can cancel the request if it is still in flight.
     */
    private JsonObjectRequest restRequest;
    private LoadingView loadingView;
    private int idUser;
    private User userLoaded;
    private SimpleDraweeView user_profile_image;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_user_activity);
        // The launching intent must carry an "idUser" int.
        idUser = getIntent().getExtras().getInt("idUser");
        user_profile_image = (SimpleDraweeView) findViewById(R.id.main_image);
        int[] screen_size = DeviceTools.getScreenSizeInPixel();
        // Caps the profile image at 40% of screen_size[1]; with a value of 1920 that is 768
        // pixels.
        user_profile_image.setMaxHeight((int) (screen_size[1] * 0.40));
        loadingView = new LoadingView(this);
        loadingView.addViewHS(findViewById(R.id.scroll_view));
        // Retrying after a failed fetch repeats the whole refresh.
        loadingView.setOnRetryClickListner(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshUserInfo();
            }
        });
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing here rather than in onCreate reloads the profile every time the activity
        // comes back to the front.
        refreshUserInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (restRequest != null) restRequest.cancel();
        // Besides the stored request, RestController.cancelPendingRequests is given this activity
        // so it can cancel its other pending work.
        RestController.cancelPendingRequests(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Only a synced user may write a private message; anyone else is offered the login screen,
     * which replaces this activity. For a synced user DialogMsgToUser opens for the loaded
     * profile.
     */
    public void OnClickWriteMsg(View view) {
        if (!User.isUserSync()) {
            final ViewUserActivity context = this;
            YesNoDialog.buildDialog(this, R.string.login, R.string.logged_to_send_pvt_msg,
                    R.string.login, R.string.undo, new YesNoDialog.onDismissDialog() {
                        @Override
                        public void onYes(DialogInterface dialog) {
                            Intent intent = new Intent(context, LoginActivity.class);
                            context.startActivity(intent);
                            context.finish();
                        }
                    }).show();
        } else {
            DialogMsgToUser dialogMsgToUser = new DialogMsgToUser(this, userLoaded);
            dialogMsgToUser.show();
        }
    }

    private void refreshUserInfo() {
        loadingView.ShowLoading();
        final Activity context = this;
        RestRequest req = RestController.getRestRequest("get_user");
        req.addValue("id_user", String.valueOf(idUser));
        req.addValue("token", Token.getToken());
        restRequest = RestController.executeRestRequest(req, new IRestRequestListener() {
            @Override
            public void onInBackgound(JSONObject response) {

            }

            @Override
            public void onPostExecute(JSONObject response, boolean error) {
                // error false is the success path here, and a response counts only if it has
                // "user".
                if (!error) {
                    if (response != null && response.has("user")) {
                        // The User is built from the whole response object, not from its "user"
                        // member.
                        userLoaded = new User(response);
                        // without write permission the image is not saved to disk
                        if (!Permissions.isWriteStoragePermissionGranted(context)) {
                            setUpUserUI();
                            loadingView.HideLoading();
                            return;
                        }
                        // The UI is built in the download callback whatever success says, so a
                        // failed image download still shows the profile, only without a newly
                        // saved image file.
                        userLoaded.SaveGenericUserImageOnDisk(new IRestImageDownload() {
                            @Override
                            public void onDownload(boolean success, String path) {
                                setUpUserUI();
                                loadingView.HideLoading();
                            }
                        });
                    } else
                        loadingView.ShowRetry(getString(R.string.error_post_loading));
                }
            }

            @Override
            public void onError(VolleyError volleyError, JSONObject error) {
                // Errors reported through Volley also end in the retry view.
                loadingView.ShowRetry(getString(R.string.error_post_loading));
            }
        });

    }

    /**
     * Called only from refreshUserInfo after userLoaded has been set.
     */
    private void setUpUserUI() {

        {
            String colored_name = String.format("<font color=%s>%s</font>",
                    getString(R.string.action_bar_title_color), userLoaded.getUsername());
            setTitle(StringUtils.fromHtml(colored_name));
            Button pvt_button = (Button) findViewById(R.id.btn_sned_msg);



            // The posts button appears only for users with at least one post; its label is the
            // my_posts string followed by the count. It starts UserPostActivity with the "idUser"
            // and "userName" extras that activity reads.
            if (userLoaded.getTotalPosts() > 0) {
                final User _user = userLoaded;
                final Activity activity = this;
                final Button reaction_button = (Button) findViewById(R.id.btn_view_all_user_post);
                String text = String.format("%s %d", getString(R.string.my_posts),
                        userLoaded.getTotalPosts());
                reaction_button.setText(text);
                reaction_button.setVisibility(View.VISIBLE);
                reaction_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, UserPostActivity.class);
                        intent.putExtra("idUser", _user.getId());
                        intent.putExtra("userName", _user.getUsername());
                        activity.startActivity(intent);
                    }
                });
            }
        }

        LinearLayout main_layout = (LinearLayout) findViewById(R.id.user_layout);
        main_layout.setVisibility(View.VISIBLE);

        File img = new File(Constats.GENERIC_USER_IMAGE_PATH);
        Uri uri = Uri.fromFile(img);
        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        // Every profile shown here uses the same file path, so the cached entry for that URI is
        // evicted first; otherwise Fresco could show the picture it decoded earlier for that path.
        imagePipeline.evictFromCache(uri);

        // If no file exists at the path, the image view is left as it was.
        if (img.exists()) {
            user_profile_image.setImageURI(uri);
        }

        TextView textView = (TextView) findViewById(R.id.tv_username);
        textView.setText(StringUtils.fromHtml(userLoaded.getUsername()));

        // The Italian format groups thousands with a dot, so 12345 likes are shown as "12.345".
        NumberFormat format = NumberFormat.getNumberInstance(Locale.ITALIAN);
        textView = (TextView) findViewById(R.id.user_stats_registration_date);
        textView.setText(userLoaded.getRegistrationDate());
        textView = (TextView) findViewById(R.id.user_stats_posts);
        textView.setText(String.valueOf(format.format(userLoaded.getTotalPosts())));
        textView = (TextView) findViewById(R.id.user_stats_likes);
        textView.setText(String.valueOf(format.format(userLoaded.getTotalLikes())));
        textView = (TextView) findViewById(R.id.user_stats_dislikes);
        textView.setText(String.valueOf(format.format(userLoaded.getTotalDislikes())));
        textView = (TextView) findViewById(R.id.user_stats_comments);
        textView.setText(String.valueOf(format.format(userLoaded.getTotalComments())));
        textView = (TextView) findViewById(R.id.user_stats_views);
        textView.setText(String.valueOf(format.format(userLoaded.getTotalViews())));
        setUpMap();
    }

    private void setUpMap() {
        // The map is skipped without notice when MapTools says it cannot be shown, or when the
        // fragment, its view or its layout params are missing.
        if (!MapTools.canShowMap(this, true)) return;
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().
                findFragmentById(R.id.map);
        if (mapFragment == null || mapFragment.getView() == null) return;
        ViewGroup.LayoutParams layoutParams = mapFragment.getView().getLayoutParams();
        if (layoutParams == null) return;
        int[] screen_size = DeviceTools.getScreenSizeInPixel();
        // Half of screen_size[1]; with 1920 the map becomes 960 pixels tall. The height is written
        // into the existing params object before getMapAsync is called.
        layoutParams.height = (int) (screen_size[1] * 0.5);
        mapFragment.getMapAsync(this);
    }

    /**
     * Opens the profile picture in ViewImageActivity, passing the shared image path as "image" and
     * the username as "title", the extras that activity reads.
     */
    public void MainImageClick(View view) {
        if (userLoaded != null) {
            Intent intent = new Intent(this, ViewImageActivity.class);
            intent.putExtra("title", userLoaded.getUsername());
            intent.putExtra("image", Constats.GENERIC_USER_IMAGE_PATH);
            startActivity(intent);
        }
    }

    @Override
    public void onMapReady(GoogleMap gMap) {
        // A null result from MapTools.onMapReady leaves the map section hidden.
        if (MapTools.onMapReady(gMap, userLoaded) == null) return;
        final Activity the_context = this;
        // The preview map is static, with gestures off and no click handling; the full-screen
        // button below opens MapFullScreenActivity with the user's id instead.
        gMap.getUiSettings().setAllGesturesEnabled(false);
        gMap.setOnMapClickListener(null);
        Button fullscreen_button = (Button) findViewById(R.id.btn_map_fullsceen);
        fullscreen_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(the_context, MapFullScreenActivity.class);
                intent.putExtra("userId", userLoaded.getId());
                the_context.startActivity(intent);
            }
        });
        LinearLayout mapview_layout = (LinearLayout) findViewById(R.id.mapview_layout);
        mapview_layout.setVisibility(View.VISIBLE);
        TextView textView = (TextView) findViewById(R.id.tv_user_map);
        textView.setText(R.string.your_position);
    }
}

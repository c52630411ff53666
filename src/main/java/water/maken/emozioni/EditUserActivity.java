/*
 * Lets the user stored in shared settings edit their profile picture, map position, password and
 * notification settings, or delete the account. onCreate loads that user into userLoaded, wires
 * the password fields and, when a map can be shown, starts the map; each later action works on
 * userLoaded and stores it back after a successful server reply. A picture comes in through
 * onActivityResult from the gallery or the camera and can be turned with ImageButtonOption.
 * UpdateUserImage prepares the file off the main thread and then uploads it. A position change
 * starts in UpdateUserPosition and comes back through the SELECT_MAP case, which posts to the
 * server and redraws the marker on gMap; results are shown through showOk and showError.
 */
package water.maken.emozioni;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.android.volley.VolleyError;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.util.HashMap;

import net_utils.maken.com.netutils.RestController;
import net_utils.maken.com.netutils.interfaces.IRestImageDownload;
import net_utils.maken.com.netutils.interfaces.IRestRequestListener;
import net_utils.maken.com.netutils.models.RestRequest;

import org.json.JSONObject;

import water.maken.constats.Constats;
import water.maken.constats.MapConstants;
import water.maken.enums.EImageSource;
import water.maken.enums.UserLoginType;
import water.maken.intefaces.IChooseImageSource;
import water.maken.model.Token;
import water.maken.model.User;
import water.maken.model.data.GeoLoc;
import water.maken.tools.DeviceTools;
import water.maken.tools.ImageTools;
import water.maken.tools.MapTools;
import water.maken.tools.StringUtils;
import water.maken.tools.Tools;
import water.maken.widget_ext.YesNoDialog;

public class EditUserActivity extends AppCompatActivity implements OnMapReadyCallback, IChooseImageSource {

    private SimpleDraweeView user_profile_image;
    private Button btnUpdateImage;
    private View root_view;
    /**
     * Path of the picture to upload: the stored profile image, a gallery pick or the camera temp
     * file. UpdateUserImage rewrites it to the temp copy.
     */
    private String imageFilePath;
    /**
     * True once a picture is shown; until then ImageButtonOption ignores the rotate buttons.
     */
    private boolean image_choosen;
    /**
     * Degrees the preview is turned, and the rotation applied to the bitmap on upload; reset to 0
     * on each new pick and after a successful upload.
     */
    protected int image_rotation;
    /**
     * Local copy of the user; every successful server update is written back with
     * StoreUserInSharedSettings.
     */
    private User userLoaded;
    /**
     * Marker for the user's position; removed before a new one is drawn and when the position is
     * deleted.
     */
    private Marker userMarker;
    private Button bntUpdatePassword;
    private EditText etCurrentPassword;
    private EditText etNewPassword;
    private EditText etRepeatNewPassword;
    /**
     * Set when the server reports a user issue on image upload; dismissing the next showError
     * dialog then returns to the home activity.
     */
    private boolean finishActivity;
    /**
     * Map handed over by onMapReady; it stays null until then and is used by the position update
     * callback.
     */
    private GoogleMap gMap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_user);
        // Every step below reads this user, so it has to be loaded before the views are set up.
        userLoaded = User.LoadUserInSharedSettings();

        root_view = findViewById(R.id.root_view);
        user_profile_image = (SimpleDraweeView) findViewById(R.id.profile_image);
        btnUpdateImage = (Button) findViewById(R.id.btn_update_user_image);
        bntUpdatePassword = (Button) findViewById(R.id.btn_update_user_password);
        etCurrentPassword = (EditText) findViewById(R.id.et_current_password);
        etNewPassword = (EditText) findViewById(R.id.et_new_password);
        etRepeatNewPassword = (EditText) findViewById(R.id.et_repeat_new_password);

        // One watcher shared by the three password fields, so the update button depends on all
        // three at once.
        TextWatcher t = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Lengths are taken after trimming, so a field of only spaces counts as empty; for
                // "ab", " ", "cd" the button stays GONE.
                boolean validInfo = etCurrentPassword.getText().toString().trim().length()>0 &&
                        etNewPassword.getText().toString().trim().length()>0 &&
                        etRepeatNewPassword.getText().toString().trim().length()>0;
                bntUpdatePassword.setVisibility(validInfo? View.VISIBLE :View.GONE);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };
        //If is a FB user I hide password block.
        findViewById(R.id.password_block).setVisibility(userLoaded.getLoginType()== UserLoginType.FACEBOOK ? View.GONE : View.VISIBLE);
        etCurrentPassword.addTextChangedListener(t);
        etNewPassword.addTextChangedListener(t);
        etRepeatNewPassword.addTextChangedListener(t);

        Toolbar toolBar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // The title is the username wrapped in a font tag with the colour from resources, then
        // turned into styled text.
        setTitle(StringUtils.fromHtml(String.format("<font color=%s>%s</font>",getString(R.string.action_bar_title_color),userLoaded.getUsername())));
        // setUpUserUi needs userLoaded and the views found above; setUpMap may hide the position
        // block when no map can be shown.
        setUpUserUi();
        setUpMap();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's home arrow closes this activity instead of navigating up.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * When the user already has a profile picture it becomes the current image, so it can be
     * rotated and uploaded again without a new pick.
     */
    private void setUpUserUi(){
        if(userLoaded.getProfileImageUri()!=null){
            imageFilePath = userLoaded.getUserImageUrlOnDevice();
            image_choosen = true;
            user_profile_image.setImageURI(userLoaded.getProfileImageUri());
        }
    }


    /**
     * Click handler for the rotate buttons: turns the preview by 90 degrees and shows the update
     * button so the rotation can be uploaded.
     */
    public void ImageButtonOption(View v) {
        if (!image_choosen) {
            return;
        }
        btnUpdateImage.setVisibility(View.VISIBLE);
        if (R.id.bt_rotate_right == v.getId()) {
            image_rotation += 90;
            user_profile_image.setRotation(image_rotation);
        } else if (R.id.bt_rotate_left == v.getId()) {
            // Turning left wraps below zero to 270: 0 gives 270, and 270 gives 180. The modulo
            // keeps the result under 360; after five right taps, 450 minus 90 is 360, which
            // becomes 0.
            if ((image_rotation - 90) < 0) {
                image_rotation = 270;
            } else {
                image_rotation -= 90;
            }
            image_rotation %= 360;
            user_profile_image.setRotation(image_rotation);
        }
    }

    /**
     * Draws the user's marker through MapTools and shows the map block only when a marker was
     * made; the map is then made read-only and kept for later position updates.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        userMarker= MapTools.onMapReady(googleMap,userLoaded);
        if(userMarker!=null){
            LinearLayout mapBlock = (LinearLayout)findViewById(R.id.layout_map);
            mapBlock.setVisibility(View.VISIBLE);
        }
        // With gestures off and no click listener the map only displays the position; it is
        // changed through UpdateUserPosition.
        googleMap.getUiSettings().setAllGesturesEnabled(false);
        googleMap.setOnMapClickListener(null);
        this.gMap=googleMap;
    }

    private void setUpMap() {
        // When no map can be shown the whole position block is hidden and getMapAsync is never
        // called, so gMap stays null.
        if(!MapTools.canShowMap(this,true)){
            findViewById(R.id.layout_add_position).setVisibility(View.GONE);
            return;
        }
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);

        // The map is set to half of the screen's [1] size; 1920 px gives 960 px.
        ViewGroup.LayoutParams params = mapFragment.getView().getLayoutParams();
        params.height = (int) ((DeviceTools.getScreenSizeInPixel()[1]) * 0.5);
        mapFragment.getMapAsync(this);
    }

    /**
     * Opens SetPositionActivity. When a position exists, it is passed as strings along with a flag
     * to offer deleting it.
     */
    public void UpdateUserPosition(View v) {
        Intent intent = new Intent(this, SetPositionActivity.class);
        if (userLoaded.getGeoLoc() != null) {
            intent.putExtra("lat", String.valueOf(userLoaded.getGeoLoc().getLatitude()));
            intent.putExtra("lon", String.valueOf(userLoaded.getGeoLoc().getLongitude()));
            intent.putExtra("show_delete_position", true);
        }
        // Request code SELECT_MAP is handled by its case in onActivityResult.
        startActivityForResult(intent, MapConstants.SELECT_MAP);
    }

    /**
     * Shows the camera-or-gallery dialog; the user's choice comes back through
     * onImageSourceSelected.
     */
    public void ChooseImage(View v) {
        DialogFromCameraOrGallery dialog = new DialogFromCameraOrGallery(this, this);
        dialog.show();
    }

    @Override
    public void onImageSourceSelected(int codeResult) {
        ImageTools.openImageSourceChooser(this,codeResult);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case MapConstants.SELECT_MAP:
                // A delete answer sends delete=1 and returns, so the set-position handling below
                // is skipped.
                if(MapTools.handleDeletedPosition(resultCode,data)){
                    RestRequest request = RestController.getRestRequest("update_user_position");
                    request.addValue("token", Token.getToken());
                    request.addValue("delete","1");
                    RestController.executePostRequestWithParams(request, new IRestRequestListener() {
                        @Override
                        public void onError(VolleyError error,JSONObject response ) {
                            // A failed delete is only logged; the marker and the stored position
                            // stay as they were.
                            Log.e("UPDATE POSITION",String.valueOf(error.getMessage()));
                        }

                        @Override
                        public void onPostExecute(JSONObject response, boolean error) {
                            // Local state is cleared only on success: the marker is removed, the
                            // map block hidden and the user stored without a position.
                            if(!error){
                                if(userMarker!=null)userMarker.remove();
                                LinearLayout mapBlock = (LinearLayout)findViewById(R.id.layout_map);
                                mapBlock.setVisibility(View.GONE);
                                userLoaded.setGeoLoc(null);
                                userLoaded.StoreUserInSharedSettings();
                                showOk(getString(R.string.ok_update_user));
                            }
                        }
                    });
                    return;
                }
                // A null result means there is no position to send, and nothing is posted.
                final double[] latAndLon = MapTools.HandleSetPosition(resultCode,data);
                if (latAndLon != null) {
                    RestRequest request = RestController.getRestRequest("update_user_position");
                    request.addValue("token", Token.getToken());
                    request.addValue("lat", String.valueOf(latAndLon[0]));
                    request.addValue("lon", String.valueOf(latAndLon[1]));
                    RestController.executePostRequestWithParams(request, new IRestRequestListener() {
                        @Override
                        public void onPostExecute(JSONObject _response, boolean error) {
                            try {
                                if (error) {
                                    return;
                                }
                                // The server's update flag decides the outcome; on false its error
                                // text is shown.
                                if (_response.getBoolean("update")) {
                                    // The position is stored and the user reloaded, so userLoaded
                                    // matches what was saved; then the marker is redrawn and the
                                    // camera zooms to 10.4 on it.
                                    userLoaded.setGeoLoc(new GeoLoc());
                                    userLoaded.getGeoLoc().setLatitude(latAndLon[0]);
                                    userLoaded.getGeoLoc().setLongitude(latAndLon[1]);
                                    userLoaded.StoreUserInSharedSettings();
                                    userLoaded=User.LoadUserInSharedSettings();
                                    LinearLayout mapBlock = (LinearLayout)findViewById(R.id.layout_map);
                                    mapBlock.setVisibility(View.VISIBLE);
                                    if(userMarker!=null)userMarker.remove();
                                    userMarker= MapTools.onMapReady(gMap,userLoaded);
                                    gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(userLoaded.getGeoLoc().getLatLng(), 10.4f));
                                    showOk(getString(R.string.ok_update_user));
                                }else{
                                    showError(_response.getString("error"));
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
                break;
            case EImageSource.GALLERY:
                if (resultCode == RESULT_OK) {
                    // The gallery returns a content URI, which ImageTools turns into a file path
                    // for the later copy.
                    final Uri imageUri = data.getData();
                    if (imageUri != null) {
                        String path = ImageTools.getPath(this, imageUri);
                        // Without a file path there is nothing to copy and upload later, so the
                        // image is rejected and the one shown stays the one to upload.
                        if(path==null){
                            Snackbar.make(root_view,R.string.cant_load_image, Snackbar.LENGTH_LONG).show();
                            return;
                        }
                        // A new pick resets the rotation to 0 and shows the update button; nothing
                        // is uploaded yet.
                        imageFilePath = path;
                        user_profile_image.setImageURI(imageUri);
                        image_choosen=true;
                        image_rotation = 0;
                        btnUpdateImage.setVisibility(View.VISIBLE);
                    } else {
                        Snackbar.make(root_view,R.string.cant_load_image, Snackbar.LENGTH_LONG).show();
                    }
                }
                break;
            case EImageSource.CAMERA:
                if (resultCode == RESULT_OK) {
                    // The camera delivers a Bitmap in the "data" extra instead of a URI.
                    Bitmap imageBitmap = (Bitmap) data.getExtras().get("data");
                    if (imageBitmap != null) {
                        // Saved at quality 100 to the same temp path UpdateUserImage works on, so
                        // that method skips the copy for camera pictures.
                        imageFilePath = Constats.EMOZIONI_TEMP_IMAGE_PATH + Constats.PATH_SEP + "tmp.jpg";
                        if (Tools.SaveBitmapImage(imageBitmap, imageFilePath, 100)) {
                            File imageFile = new File(imageFilePath);
                            user_profile_image.setImageURI(Uri.fromFile(imageFile));
                            image_choosen=true;
                            image_rotation = 0;
                            btnUpdateImage.setVisibility(View.VISIBLE);
                        } else {
                            Snackbar.make(root_view,R.string.cant_load_image, Snackbar.LENGTH_LONG).show();
                        }
                    } else {

                        Snackbar.make(root_view,R.string.cant_load_image, Snackbar.LENGTH_LONG).show();
                    }
                }
                break;
        }
    }

    /**
     * Click handler that uploads imageFilePath. doInBackground prepares the file off the main
     * thread; onPostExecute then runs on the main thread and sends the file with the token. The
     * progress dialog stays up until a reply or an error.
     */
    public void UpdateUserImage(View v) {
        final ProgressDialog progress = new ProgressDialog(this);
        // Not cancellable, so nothing else can be tapped while the upload runs.
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.setMessage(getString(R.string.loading));
        progress.show();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPostExecute(Void aVoid) {
                // error and error_code are set in doInBackground with codes 1 to 3; the upload
                // steps below set 3, 4 or 5.
                if (error) {
                    showError(String.format("%s [code:%d]",getString(R.string.error_update_image),error_code));
                    progress.dismiss();
                    return;
                }
                //Need upload an image
                RestRequest request = RestController.getRestRequest("update_user_image");
                request.addValue("token", Token.getToken());
                HashMap<String, File> fileParam = new HashMap<>();
                // By this point uploadPath is the file prepared in doInBackground.
                fileParam.put("uploadedfile", new File(uploadPath));
                RestController.executePostRequestWithParamsAndFiles(request, fileParam, new IRestRequestListener() {
                    @Override
                    public void onPostExecute(JSONObject _response, boolean error) {
                        if (error) {
                            error_code = 3;
                            progress.dismiss();
                            showError(String.format("%s [code:%d]",getString(R.string.error_update_image),error_code));
                            return;
                        }
                        try {
                            // On success the new icon and image URLs are stored, then the image is
                            // downloaded to disk; the screen is reset only in the download
                            // callback.
                            if (_response.getBoolean("update")) {
                                //Salvare sul telefono l'immagine e modificare l'image ur
                                userLoaded.setIconUrl(_response.getString("icon"));
                                userLoaded.setImageUrl(_response.getString("image"));
                                userLoaded.StoreUserInSharedSettings();
                                userLoaded.SaveUserImageOnDisk(new IRestImageDownload() {
                                    @Override
                                    public void onDownload(boolean downoloaded,String path) {
                                        user_profile_image.setRotation(0);
                                        user_profile_image.setImageURI(userLoaded.getProfileImageUri());
                                        progress.dismiss();
                                        btnUpdateImage.setVisibility(View.GONE);
                                        image_rotation = 0;
                                        imageFilePath = userLoaded.getUserImageUrlOnDevice();
                                        showOk(getString(R.string.ok_update_user_image));
                                    }
                                });
                            } else {
                                // A user_issue flag logs the user out and sets finishActivity, so
                                // dismissing the error below leaves for the home screen.
                                if(_response.has("user_issue") && _response.getBoolean("user_issue")){
                                    User.LogoutFromSharedSetting();
                                    finishActivity = true;
                                }
                                // Any server error text is appended after the code, for example
                                // "... [code:4] reason".
                                String errorDetails = _response.has("error") ? " "+_response.getString("error"):"";
                                error_code = 4;
                                progress.dismiss();
                                showError(String.format("%s [code:%d]%s",getString(R.string.error_update_image), error_code, errorDetails));
                                return;
                            }
                        } catch (Exception ex) {
                            // A missing key or unreadable reply ends here as code 5.
                            error_code = 5;
                            progress.dismiss();
                            showError(String.format("%s [code:%d]", getString(R.string.error_update_image), error_code));
                        }
                    }
                });
            }

            // Written in doInBackground and read in onPostExecute, which AsyncTask runs after it.
            boolean error;
            int error_code;
            // The file uploaded: the temp copy, or its resized or rotated copy.
            String uploadPath;
            @Override
            protected Void doInBackground(Void... voids) {
                String rightTempImageFilePath = Constats.EMOZIONI_TEMP_IMAGE_PATH + Constats.PATH_SEP + "tmp.jpg";
                // Gallery picks and the stored profile image are copied; a camera picture is
                // already at this path.
                if (!rightTempImageFilePath.equals(imageFilePath)) {
                    //Work on a copy of the image in the temp path
                    boolean copied = Tools.copyFile(new File(imageFilePath),new File(rightTempImageFilePath));
                    if (!copied) {
                        error_code = 1;
                        error = true;
                        return null;
                    }
                }
                // From here on imageFilePath is the temp copy, and later uploads start from it as
                // well.
                imageFilePath = rightTempImageFilePath;
                uploadPath = imageFilePath;
                // Loaded within the maximum size to limit memory; null means the file could not be
                // decoded and gives code 3.
                Bitmap bitmap = Tools.LoadBitmapImageRiduceMemory(imageFilePath, Constats.MAX_IMAGE_W, Constats.MAX_IMAGE_H);
                if (bitmap == null) {
                    error_code = 3;
                    error = true;
                    return null;
                }
                boolean imageUpdated = false;
                // The bitmap is resized only when a side still exceeds the limits.
                if (bitmap.getWidth() > Constats.MAX_IMAGE_W || bitmap.getHeight() > Constats.MAX_IMAGE_H) {
                    bitmap = Tools.getResizedBitmap(bitmap, Constats.MAX_IMAGE_H, Constats.MAX_IMAGE_W);
                    imageUpdated = true;
                }
                // Any nonzero rotation set by the rotate buttons is applied to the pixels here.
                if (image_rotation != 0) {
                    bitmap = Tools.rotateImage(bitmap, image_rotation);
                    imageUpdated = true;
                }
                // A changed bitmap is written to a file of its own, so the temp copy keeps the
                // picked orientation and a retry turns it only once. Otherwise the copied file is
                // uploaded as it is.
                if(imageUpdated){
                    uploadPath = Constats.EMOZIONI_TEMP_IMAGE_PATH + Constats.PATH_SEP + "tmp_upload.jpg";
                    boolean save = Tools.SaveBitmapImage(bitmap, uploadPath, 100);
                    if (!save) {
                        error_code = 2;
                        error = true;
                        return null;
                    }
                }
                // The bitmap is freed once it has been saved or found unchanged; the upload reads
                // the file, not this bitmap.
                bitmap.recycle();
                return null;
            }
        }.execute();
    }

    /**
     * Info dialog with a single OK button that only dismisses it.
     */
    private void showOk(String msg) {
        YesNoDialog.buildDialogOnlyYes(this,
                getString(R.string.ok), msg, getString(R.string.ok),
                android.R.drawable.ic_dialog_info, new YesNoDialog.onDismissDialog() {
                    @Override
                    public void onYes(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Error dialog with a single OK button. After a user issue, dismissing it returns to
     * EmozioniInApneaActivity and closes this screen.
     */
    private void showError(String msg) {
        final Context context = this;
        YesNoDialog.buildDialogOnlyYes(this,
                getString(R.string.error), msg, getString(R.string.ok),
                android.R.drawable.stat_notify_error, new YesNoDialog.onDismissDialog() {
                    @Override
                    public void onYes(DialogInterface dialog) {
                        dialog.dismiss();
                        if(finishActivity){
                            Intent intent = new Intent(context,EmozioniInApneaActivity.class);
                            // CLEAR_TOP removes any activities above an existing home instance.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        }
                    }
                }).show();
    }

    /**
     * Checks the fields before sending: all three must be non-blank, the new password at least 3
     * characters after trimming, and equal to its repeat. For example, " ab " trims to "ab" and is
     * refused as too short.
     */
    public void UpdateUserPassword(View view) {
        String currentPassword = etCurrentPassword.getText().toString().trim();
        String newPassword= etNewPassword.getText().toString().trim();
        String newPasswordRepeat= etRepeatNewPassword.getText().toString().trim();

        if(currentPassword.length()==0 || newPassword.length()==0 ||  newPasswordRepeat.length()==0){
            showError(getString(R.string.password_fields_mandatory));
            return;
        }
        if(newPassword.length()<3){
            showError(getString(R.string.password_min_length));
            return;
        }
        if(!newPassword.equals(newPasswordRepeat)){
            showError(getString(R.string.password_new_not_same));
            return;
        }

        final ProgressDialog progress = new ProgressDialog(this);
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.setMessage(getString(R.string.loading));
        progress.show();
        RestRequest request = RestController.getRestRequest("update_user_password");
        request.addValue("token", Token.getToken());
        request.addValue("current_password",currentPassword);
        request.addValue("new_password",newPassword);
        request.addValue("repeat_new_password",newPasswordRepeat);

        // Clearing the fields on success also hides the update button through the watcher.
        RestController.executePostRequestWithParams(request, new IRestRequestListener() {
            @Override
            public void onPostExecute(JSONObject _response, boolean error) {
                progress.dismiss();
                if (error) {
                    showError(getString(R.string.error_update_password));
                    return;
                }
                try {
                    if (_response.getBoolean("update")) {
                        showOk(getString(R.string.ok_update_user_password));
                        etCurrentPassword.setText("");
                        etNewPassword.setText("");
                        etRepeatNewPassword.setText("");
                    } else {
                        // A false update with no error key throws and falls through to the generic
                        // message below.
                        String errorMessage = _response.getString("error");
                        showError(errorMessage);
                    }
                } catch (Exception ex) {
                    showError(getString(R.string.error_update_password));
                }
            }
        });
    }

    /**
     * Only opens the notification settings screen; nothing is changed here.
     */
    public void UpdateUserNotification(View view) {
        Intent intent = new Intent(this,NotificationSettings.class);
        startActivity(intent);
    }

    /**
     * Starts the home activity without clearing the stack; deleteUserRemote finishes this activity
     * right after.
     */
    public void GoHome() {
        Intent intent = new Intent(this,EmozioniInApneaActivity.class);
        startActivity(intent);
    }


    /**
     * Asks for confirmation; only Yes sends the delete request.
     */
    public void deleteUser(View view) {
        YesNoDialog.buildDialog(this, getString(R.string.delete_user_title),
                getString(R.string.delete_user_message),
                new YesNoDialog.onDismissDialog() {
                    @Override
                    public void onYes(DialogInterface dialog) {
                        deleteUserRemote();
                    }
                }, getString(R.string.yes),getString(R.string.undo),android.R.drawable.ic_dialog_alert).show();

    }

    /**
     * Sends delete_user with the token. When deleted is true, the success dialog is shown, the
     * local user is logged out, home is started and this activity is finished.
     */
    private void deleteUserRemote() {
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.setMessage(getString(R.string.loading));
        progress.show();
        RestRequest request = RestController.getRestRequest("delete_user");
        request.addValue("token", Token.getToken());

        RestController.executePostRequestWithParams(request, new IRestRequestListener() {
            @Override
            public void onPostExecute(JSONObject _response, boolean error) {
                progress.dismiss();
                if (error) {
                    showError(getString(R.string.error_delete_user));
                    return;
                }
                try {
                    if (_response.getBoolean("deleted")) {
                        showOk(getString(R.string.ok_delete_user));
                        User.LogoutFromSharedSetting();
                        GoHome();
                        finish();
                    } else {
                        // The delete reply carries its message under error_msg, not under error as
                        // the other replies here do.
                        String errorMessage = _response.getString("error_msg");
                        showError(errorMessage);
                    }
                } catch (Exception ex) {
                    showError(getString(R.string.error_delete_user));
                }
            }
        });
    }
}

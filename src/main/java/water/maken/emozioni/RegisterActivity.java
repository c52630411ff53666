/*
 * Runs a sign-up form where the user picks a profile picture from the camera or gallery, may
 * rotate it, may pin a position on a map, and submits. Submitting posts the same request twice.
 * The first post has validator true, so the server only checks the fields. If that check passes, a
 * background task copies, scales and possibly rotates the picture, and the request is posted again
 * with validator false and the image attached. The picker callbacks, the rotate buttons and
 * doRegister share the picture state (imageFilePath, image_choosen, image_rotation) and the chosen
 * coordinates through fields. On a saved response the user, the confirmation code and the
 * notification switches are stored, and a dialog leads on to the login screen.
 */
package water.maken.emozioni;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.text.DecimalFormat;
import java.util.HashMap;

import net_utils.maken.com.netutils.RestController;
import net_utils.maken.com.netutils.interfaces.IRestRequestListener;
import net_utils.maken.com.netutils.models.RestRequest;

import org.json.JSONObject;

import water.maken.constats.Constats;
import water.maken.constats.MapConstants;
import water.maken.enums.EImageSource;
import water.maken.intefaces.IChooseImageSource;
import water.maken.model.Token;
import water.maken.model.User;
import water.maken.tools.ImageTools;
import water.maken.tools.MapTools;
import water.maken.tools.Permissions;
import water.maken.tools.Settings;
import water.maken.tools.SnackBarUtils;
import water.maken.tools.StringUtils;
import water.maken.tools.Tools;
import water.maken.widget_ext.YesNoDialog;

public class RegisterActivity extends AppCompatActivity implements OnMapReadyCallback, IChooseImageSource {

    /**
     * Degrees of rotation, changed in steps of 90 by the rotate buttons. It is applied to the
     * preview view and, before upload, to the bitmap; cancelling the picture resets it to 0.
     */
    protected int image_rotation;
    /**
     * Local file path of the chosen picture, set by the gallery or camera result and cleared to
     * null by cancel. During upload it is overwritten with the temp copy's path.
     */
    protected String imageFilePath;
    /**
     * -10000 marks "no position chosen" and lies outside any valid latitude or longitude.
     * doRegister sends lat/lon only when both differ from it, and a cancelled map pick restores
     * it.
     */
    protected double lat_selected = -10000, lon_selected = -10000;
    /**
     * True only after a picture was loaded and shown. validateLocal refuses to submit while it is
     * false, and the rotate buttons do nothing then.
     */
    private boolean image_choosen;
    private SimpleDraweeView user_image;
    private GoogleMap gMap;
    /**
     * Request code passed to the permission request and matched again in
     * onRequestPermissionsResult.
     */
    private final int PERMISSION_REQUEST = 11;
    private View root_view;
    private Snackbar sbPermission;
    /**
     * Both permissions must be granted before the image source dialog opens.
     */
    private final String[] mandatory_permissions = new String[]{"android.permission.ACCESS_NETWORK_STATE", "android.permission.WRITE_EXTERNAL_STORAGE"};
    /**
     * Filled in the background callback of the second post and read later on the UI callback to
     * write the profile image to disk.
     */
    private User userSaved;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getResources().getString(R.string.register));
        setContentView(R.layout.form_register);

        user_image = (SimpleDraweeView) findViewById(R.id.profile_image);
        root_view = findViewById(R.id.root_view);

        // The snackbar stays until dismissed. Its action calls ChooseImage again, which asks for
        // the missing permissions once more.
        sbPermission = SnackBarUtils.getErrorSnackBar(root_view, getString(R.string.permissions_fault), Snackbar.LENGTH_INDEFINITE);
        sbPermission.setAction(R.string.request, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChooseImage(null);
            }
        });
    }


    /**
     * The view argument is not used, so the snackbar and the permission callback call this with
     * null. If a permission is missing it requests them and returns, and
     * onRequestPermissionsResult re-enters here. Otherwise the source dialog opens, and its choice
     * arrives in onImageSourceSelected.
     */
    public void ChooseImage(View v) {

        // Hides an earlier permission error before retrying.
        sbPermission.dismiss();

        if (!Permissions.checkPermission(mandatory_permissions, this)) {
            Permissions.requestPermission(mandatory_permissions, this, PERMISSION_REQUEST);
            return;
        }

        final DialogFromCameraOrGallery diagFromCamera = new DialogFromCameraOrGallery(this, this);
        diagFromCamera.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any denied result shows the permission snackbar and stops. Otherwise, including an empty
        // result array, it re-enters ChooseImage, which checks the permissions afresh.
        switch (requestCode) {
            case PERMISSION_REQUEST: {
                if (grantResults.length > 0) {

                    for (int result : grantResults) {
                        if (result == PackageManager.PERMISSION_DENIED) {
                            sbPermission.show();
                            return;
                        }
                    }
                }
                ChooseImage(null);
            }
        }
    }

    /**
     * Validates locally, then posts with validator true. The picture is prepared and the same req
     * is posted again with the file only when the response's "check" is true. Every failure path
     * shows its message in tv_error and dismisses the progress dialog.
     */
    public void doRegister(View v) {

        Tools.closeKeyboard(this);

        ((TextView) findViewById(R.id.tv_error)).setVisibility(View.GONE);

        // validateLocal has already shown its own message, so this only returns.
        if (!validateLocal()) {
            return;
        }

        // The dialog cannot be cancelled, so it stays while either post or the image task runs.
        // Each exit path below dismisses it.
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);

        // Values are trimmed here and in validateLocal alike, so the repeat-password check
        // compares the same strings that get sent.
        String username = ((EditText) findViewById(R.id.et_username)).getText().toString().trim();
        String password = ((EditText) findViewById(R.id.et_password)).getText().toString().trim();
        String email = ((EditText) findViewById(R.id.et_email)).getText().toString().trim();
        // The switches are read once at submit time and captured as finals. They are stored with
        // these values even if the user toggles them during upload.
        final boolean notification_post = ((Switch) findViewById(R.id.cb_notification_post)).isChecked();
        final boolean notification_comments = ((Switch) findViewById(R.id.cb_notification_comments)).isChecked();
        final boolean notification_votes = ((Switch) findViewById(R.id.cb_notification_vote)).isChecked();

        // This req object is reused for the second post, so every value added here is sent again
        // with the file.
        final RestRequest req = RestController.getRestRequest("register_user");

        req.addValue("username", username);
        req.addValue("password", password);
        req.addValue("email", email);

        // la prima richiesta valida solamente i dati
        req.addValue("validator", String.valueOf(true));
        req.addValue("token", Token.getToken());
        req.addValue("api_v", String.valueOf(Constats.CURRENT_API_V));

        // Position is optional and is left out while either coordinate still holds the -10000
        // marker.
        if (lat_selected != -10000 && lon_selected != -10000) {
            req.addValue("lat", String.valueOf(Tools.round(lat_selected, 6)));
            req.addValue("lon", String.valueOf(Tools.round(lon_selected, 6)));
        }

        progress.setTitle(R.string.loading);
        progress.setMessage(getString(R.string.validation_loading));
        progress.show();

        final RegisterActivity context = this;
        // Receives the response of the validation-only post.
        RestController.executePostRequestWithParams(req, new IRestRequestListener() {
            @Override
            public void onPostExecute(JSONObject result, boolean isHTTPError) {

                // On an HTTP error the result is not read.
                if (isHTTPError) {
                    showError(getString(R.string.error_while_register_user));
                    progress.dismiss();
                    return;
                }

                try {

                    // A null result, or a missing "check" that cannot be read as a boolean, throws
                    // here and the outer catch shows the generic error.
                    boolean validate_ok = result.getBoolean("check");

                    if (validate_ok) {

                        // Shows the register_user text followed by "0%"; onProgress rewrites the
                        // number during upload.
                        progress.setMessage(String.format("%s 0%s", getString(R.string.register_user), "%"));

                        //validazione ok, preparo l'immagine
                        new AsyncTask() {

                            // Set in doInBackground and read in onPostExecute, since only the
                            // latter runs on the UI thread and may touch views.
                            boolean error = false;
                            String error_msg = "";
                            // The file uploaded: the temp copy, or its rotated copy.
                            String upload_path;

                            // Copies the picked file to a fixed temp path, decodes it within the
                            // size limits and shrinks it if still too large. When a rotation is
                            // set, it writes the rotated image to a second file. Each failure sets
                            // error and a message and returns early.
                            protected Object doInBackground(Object[] params) {

                                // The camera branch writes to this same path, so camera pictures
                                // skip the copy below.
                                String new_image_path = Constats.EMOZIONI_TEMP_IMAGE_PATH + Constats.PATH_SEP + "tmp.jpg";

                                if (!imageFilePath.equalsIgnoreCase(new_image_path)) {
                                    if (!Tools.copyFile(new File(imageFilePath), new File(new_image_path))) {
                                        error = true;
                                        error_msg = getString(R.string.cant_copy_image);
                                        return null;
                                    }
                                }

                                // From here imageFilePath names the temp copy, so a second submit
                                // reads the copy rather than the original.
                                imageFilePath = new_image_path;
                                upload_path = imageFilePath;

                                // Decoding with maximum width and height keeps memory use bounded.
                                // A null bitmap means the file could not be read.
                                Bitmap bmp = Tools.LoadBitmapImageRiduceMemory(imageFilePath, Constats.MAX_IMAGE_W, Constats.MAX_IMAGE_H);

                                if (bmp == null) {
                                    error = true;
                                    error_msg = getString(R.string.cant_load_image);
                                    return null;
                                }

                                // If either side still exceeds its limit, the bitmap is scaled
                                // down.
                                if (bmp.getWidth() > Constats.MAX_IMAGE_W || bmp.getHeight() > Constats.MAX_IMAGE_H) {
                                    bmp = Tools.getResizedBitmap(bmp, Constats.MAX_IMAGE_H, Constats.MAX_IMAGE_W);
                                }

                                // With a rotation set, the rotated image is written at quality
                                // 100 to a file of its own, so the temp copy keeps the picked
                                // orientation and a retry turns it only once. A failed save aborts
                                // with its own message.
                                if (image_rotation != 0) {
                                    bmp = Tools.rotateImage(bmp, image_rotation);
                                    upload_path = Constats.EMOZIONI_TEMP_IMAGE_PATH + Constats.PATH_SEP + "tmp_upload.jpg";
                                    boolean ok_save = Tools.SaveBitmapImage(bmp, upload_path, 100);

                                    if (!ok_save) {
                                        error = true;
                                        error_msg = getString(R.string.cant_save_image);
                                        return null;
                                    }
                                }

                                // The bitmap's memory is released here. The upload reads the file
                                // at upload_path, not this bitmap.
                                bmp.recycle();
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Object o) {
                                // Any background failure stops here, before the second post is
                                // sent.
                                if (error) {
                                    showError(error_msg);
                                    progress.dismiss();
                                    return;
                                } else {

                                    //disattivo la validazione questa volta:
                                    req.addValue("validator", String.valueOf(false));

                                    HashMap<String, File> file = new HashMap<String, File>();
                                    // The image is sent under the part name "uploadedfile".
                                    file.put("uploadedfile", new File(upload_path));

                                    // "#.0" gives one decimal and no leading zero below 1: 0.5
                                    // prints ".5", 42.37 prints "42.4" and 100 prints "100.0".
                                    final DecimalFormat formatter = new DecimalFormat("#.0");

                                    // Three callbacks follow: onInBackgound persists the new user
                                    // off the UI thread, onPostExecute updates the UI, and
                                    // onProgress updates the upload percentage.
                                    RestController.executePostRequestWithParamsAndFiles(req, file, new IRestRequestListener() {
                                        @Override
                                        public void onInBackgound(JSONObject result) {
                                            try {

                                                // When the server did not save the user, nothing is
                                                // stored; onPostExecute then shows the server's
                                                // error.
                                                boolean saved = result.getBoolean("saved");

                                                if (!saved) {
                                                    return;
                                                }

                                                // Clears any previously stored login before the new
                                                // user is stored.
                                                User.LogoutFromSharedSetting();

                                                // The user is built from the response and persisted.
                                                // userSaved must be set here for onPostExecute to
                                                // use it.
                                                userSaved = new User(result);
                                                userSaved.StoreUserInSharedSettings();

                                                //salvo il codice di conferma temporaneo
                                                User.setTempConfermationCode(result.getString("confermation_code"));

                                                Settings.getIstance().setBoolean(R.string.key_notification_on_comment_on_my_post, notification_comments);
                                                Settings.getIstance().setBoolean(R.string.key_notification_on_comment_on_written_post, notification_comments);
                                                Settings.getIstance().setBoolean(R.string.key_notification_on_new_post, notification_post);
                                                Settings.getIstance().setBoolean(R.string.key_notification_on_vote_on_my_post, notification_votes);
                                            } catch (Exception ex) {
                                                // Exceptions are only printed here, so userSaved can
                                                // stay null. onPostExecute's catch covers that case.
                                                ex.printStackTrace();
                                            }
                                        }

                                        @Override
                                        public void onPostExecute(JSONObject result, boolean isHTTPError) {

                                            if (isHTTPError) {
                                                showError(getString(R.string.error_while_register_user));
                                                progress.dismiss();
                                                return;
                                            }

                                            try {
                                                //se la registrazione e' ok
                                                if (result.getBoolean("saved")) {

                                                    //registrazione ok
                                                    progress.dismiss();
                                                    // Relies on userSaved from onInBackgound. If it is
                                                    // still null, this throws, and the catch dismisses
                                                    // the dialog and shows the error.
                                                    userSaved.SaveUserImageOnDisk(null);

                                                    // Single-button dialog showing the server's ok_msg.
                                                    // Its button opens LoginActivity and finishes this
                                                    // activity, so Back does not return to the form.
                                                    YesNoDialog.buildDialogOnlyYes(context, getString(R.string.registration_complete),
                                                            result.getString("ok_msg"),
                                                            getString(R.string.understood), android.R.drawable.ic_menu_info_details,
                                                            new YesNoDialog.onDismissDialog() {
                                                                @Override
                                                                public void onYes(DialogInterface dialog) {
                                                                    Intent intent = new Intent(context, LoginActivity.class);
                                                                    startActivity(intent);
                                                                    RegisterActivity.this.finish();
                                                                }
                                                            }).show();
                                                } else {
                                                    //visualizzo l'errore
                                                    showError(result.getString("error"));
                                                    // Save refused: the server's error text is shown.
                                                    progress.dismiss();
                                                }
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                                // Checks isShowing so a dialog already dismissed
                                                // above is not dismissed twice.
                                                if (progress != null && progress.isShowing()) progress.dismiss();
                                                showError(getString(R.string.error_while_register_user));
                                            }
                                        }

                                        @Override
                                        public void onProgress(long current_byte, long tot_byte) {
                                            // Percent sent: 512000 of 2048000 bytes gives 25.0,
                                            // shown as "25.0%". With tot_byte 0 the result is
                                            // Infinity or NaN, and the next line turns either into
                                            // 100.
                                            double perc = (((double) current_byte / (double) tot_byte) * 100d);

                                            // Caps the value at 100; a NaN also fails the
                                            // comparison and becomes 100.
                                            perc = perc <= 100 ? perc : 100;

                                            progress.setMessage(String.format("%s %s%s", getString(R.string.register_user), formatter.format(perc), "%"));
                                        }
                                    });
                                }
                            }
                        }.execute();

                    } else {
                        //visualizzo l'errore
                        showError(result.getString("error"));
                        // Validation failed: the server's error text is shown and nothing is
                        // uploaded.
                        progress.dismiss();
                    }
                } catch (Exception ex) {
                    // Catches unreadable validation responses and anything thrown while starting
                    // the image task.
                    ex.printStackTrace();
                    if (progress != null && progress.isShowing()) progress.dismiss();
                    showError(getString(R.string.error_while_register_user));
                }
            }
        });
    }

    /**
     * The message is rendered as HTML through StringUtils.fromHtml. It stays visible until
     * doRegister hides it on the next submit.
     */
    public void showError(String msg) {
        TextView tv_error = (TextView) findViewById(R.id.tv_error);
        tv_error.setText(StringUtils.fromHtml(msg));
        tv_error.setVisibility(View.VISIBLE);
    }

    /**
     * Shows a dialog with the message as HTML; its Ok button finishes this activity.
     */
    public void showSucces(String msg) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Ti sei registrato");
        builder.setMessage(StringUtils.fromHtml(msg));
        builder.setIcon(android.R.drawable.ic_dialog_info);
        final RegisterActivity local = this;
        builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                local.finish();
            }
        });

        builder.show();
    }

    /**
     * Checks run in a fixed order: image, username, password, repeated password, email. The first
     * failure shows its message and returns false, so only one error shows at a time.
     */
    public boolean validateLocal() {
        String username = ((EditText) findViewById(R.id.et_username)).getText().toString().trim();
        String password = ((EditText) findViewById(R.id.et_password)).getText().toString().trim();
        String rpt_password = ((EditText) findViewById(R.id.et_repeat_password)).getText().toString().trim();
        String email = ((EditText) findViewById(R.id.et_email)).getText().toString().trim();

        if (!image_choosen) {
            showError(getResources().getString(R.string.select_image));
            return false;
        }

        if (username.length() == 0) {
            showError(getResources().getString(R.string.error_username));
            return false;
        }

        if (password.length() == 0) {
            showError(getResources().getString(R.string.error_password));
            return false;
        }

        if (!password.equals(rpt_password)) {
            showError(getResources().getString(R.string.error_rpt_password));
            return false;
        }

        if (!Tools.isValidEmail(email)) {
            showError(getResources().getString(R.string.error_email));
            return false;
        }

        return true;
    }

    /**
     * Dispatches on the clicked view's id. Cancel restores the default drawable, zero rotation and
     * no picture. The rotate buttons act only once a picture is chosen.
     */
    public void ImageButtonOption(View v) {
        if (R.id.bt_cancel_image == v.getId()) {
            this.user_image.setImageURI("res:///" + R.drawable.default_user);
            image_rotation = 0;
            user_image.setRotation(image_rotation);
            image_choosen = false;
            imageFilePath = null;
        } else if (R.id.bt_rotate_right == v.getId()) {
            if (image_choosen) {
                // Adds 90 with no wrap, so four presses from 0 give 360, which is a full turn.
                image_rotation += 90;
                user_image.setRotation(image_rotation);
            }
        } else if (R.id.bt_rotate_left == v.getId()) {
            if (image_choosen) {
                // Wraps below zero: from 0 it gives 270, from 90 it gives 0. From 450 it gives
                // 360, which the modulo then turns into 0.
                image_rotation = image_rotation - 90 < 0 ? 270 : image_rotation - 90;
                image_rotation %= 360;
                user_image.setRotation(image_rotation);
            }
        }
    }

    /**
     * Handles the results of the gallery, camera and map-pick screens, keyed by the request codes
     * from EImageSource and MapConstants.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // immagine dalla galleria
            case EImageSource.GALLERY: {
                if (resultCode == RESULT_OK) {

                    // The gallery returns a URI, which ImageTools.getPath turns into the file path
                    // that the upload copy needs. A null URI or a null path counts as a failed
                    // pick.
                    Uri selectedImageUri = data.getData();

                    if (selectedImageUri == null) {
                        image_choosen = false;
                        Snackbar.make(root_view, R.string.cant_load_image, Snackbar.LENGTH_LONG).show();
                        return;
                    }

                    imageFilePath = ImageTools.getPath(this, selectedImageUri);

                    if (imageFilePath == null) {
                        image_choosen = false;
                        Snackbar.make(root_view, R.string.cant_load_image, Snackbar.LENGTH_LONG).show();
                        return;
                    }

                    // The preview loads straight from the URI, not from the resolved path.
                    user_image.setImageURI(selectedImageUri);
                    image_choosen = true;
                }
                break;
            }
            // immagine dalla fotocamera
            case EImageSource.CAMERA: {
                if (resultCode == RESULT_OK) {

                    // The camera returns a bitmap in the "data" extra. It is saved at quality 100
                    // to the temp path, which later lets doInBackground skip the copy.
                    Bitmap bmp = (Bitmap) data.getExtras().get("data");

                    if (bmp == null) {
                        Snackbar.make(root_view, R.string.cant_load_image, Snackbar.LENGTH_LONG).show();
                        return;
                    }

                    String path = Constats.EMOZIONI_TEMP_IMAGE_PATH + Constats.PATH_SEP + "tmp.jpg";
                    imageFilePath = path;

                    // If saving fails, image_choosen stays false, so submitting is blocked until a
                    // new pick succeeds.
                    if (Tools.SaveBitmapImage(bmp, path, 100)) {
                        user_image.setImageURI(Uri.fromFile(new File(path)));
                        image_choosen = true;
                    } else {
                        image_choosen = false;
                        Snackbar.make(root_view, R.string.cant_load_image, Snackbar.LENGTH_LONG).show();
                        return;
                    }
                }
                break;
            }
            // posizione scelta sulla mappa
            case MapConstants.SELECT_MAP: {

                if (resultCode == RESULT_OK) {

                    // Returns latitude and longitude, or null; on null the previous position is
                    // kept.
                    double[] result = MapTools.HandleSetPosition(resultCode, data);

                    if (result == null) {
                        return;
                    }

                    lat_selected = result[0];
                    lon_selected = result[1];

                    // Swaps the "add position" placeholder for the map preview.
                    findViewById(R.id.layout_add_position).setVisibility(View.GONE);
                    findViewById(R.id.layout_map).setVisibility(View.VISIBLE);

                    // The map fragment is loaded once; later picks clear the existing map and
                    // add the new marker.
                    if (gMap != null) {
                        gMap.clear();
                        addMarker();
                    } else if (MapTools.canShowMap(RegisterActivity.this, true)) {
                        final SupportMapFragment mapFrag = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
                        // Loads the map asynchronously; onMapReady then shows the marker.
                        mapFrag.getMapAsync(this);
                    }
                } else {
                    // A cancelled pick clears the position back to the marker value and shows the
                    // placeholder again.
                    lat_selected = -10000;
                    lon_selected = -10000;
                    findViewById(R.id.layout_add_position).setVisibility(View.VISIBLE);
                    findViewById(R.id.layout_map).setVisibility(View.GONE);
                }
                break;
            }
        }
    }

    @Override
    public void onImageSourceSelected(int source) {
        ImageTools.openImageSourceChooser(this, source);
    }

    /**
     * Sends the current coordinates as strings, including -10000 when none is chosen. The result
     * returns to onActivityResult under SELECT_MAP.
     */
    public void OpenMap(View v) {

        Intent intent = new Intent(this, SetPositionActivity.class);

        intent.putExtra("lat", String.valueOf(lat_selected));
        intent.putExtra("lon", String.valueOf(lon_selected));
        startActivityForResult(intent, MapConstants.SELECT_MAP);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        if (googleMap != null) {

            gMap = googleMap;
            // With gestures off the map is a static preview, and a tap reopens the position
            // picker.
            gMap.getUiSettings().setAllGesturesEnabled(false);
            gMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    OpenMap(null);
                }
            });

            googleMap.clear();

            addMarker();
        }
    }

    /**
     * Needs gMap to be set. Centres the camera at zoom 8 on the chosen point and adds an azure
     * marker with its info window open.
     */
    private void addMarker() {

        LatLng geoPoint = new LatLng(lat_selected, lon_selected);

        gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(geoPoint, 8f));

        MarkerOptions markeroptions = new MarkerOptions().position(geoPoint);
        markeroptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));
        Marker mark = gMap.addMarker(markeroptions);
        mark.setTitle(getString(R.string.mine_position));
        mark.setPosition(geoPoint);
        mark.showInfoWindow();
    }
}

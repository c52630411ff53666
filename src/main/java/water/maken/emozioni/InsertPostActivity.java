/*
 * Builds and sends a new post from a form with three image slots. Slot k is shared by four
 * structures kept in step: the images and checks views, in the order onCreate adds them, and the
 * imagePaths and imageRotation arrays. Choosing an image runs ImageSlotClick, ChooseImage, an
 * optional permission request, the source dialog, onImageSourceSelected and onActivityResult,
 * which fills the slot through setSlot; slotChoosing carries the slot across these steps. Sending
 * runs sendPost, valideLocal, a background pass of prepareImage, then upload, and ends in sayOk or
 * showError, with error_mgs holding the message showError prints.
 */
package water.maken.emozioni;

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
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import net_utils.maken.com.netutils.RestController;
import net_utils.maken.com.netutils.interfaces.IRestRequestListener;
import net_utils.maken.com.netutils.models.RestRequest;

import org.json.JSONObject;

import water.maken.constats.Constats;
import water.maken.enums.EImageSource;
import water.maken.enums.MercatinoReason;
import water.maken.enums.PostType;
import water.maken.intefaces.IChooseImageSource;
import water.maken.model.Token;
import water.maken.model.User;
import water.maken.tools.ImageTools;
import water.maken.tools.Permissions;
import water.maken.tools.StringUtils;
import water.maken.tools.Tools;
import water.maken.widget_ext.YesNoDialog;

/**
 * New post: category, title, text, the mercatino fields and up to three images (camera or
 * gallery, turned in steps of 90 degrees), sent as "insert_post" with the images as
 * uploadedfile_0.. . A visitor who is not logged in gets HowToInsertPostActivity instead.
 */
public class InsertPostActivity extends AppCompatActivity implements IChooseImageSource,
        AdapterView.OnItemSelectedListener {

    /**
     * Length of imagePaths and imageRotation and bound of every slot loop; it must equal the
     * number of views put into images and checks in onCreate.
     */
    private static final int MAX_IMAGES = 3;
    private final int PERMISSION_REQUEST = 11;
    /**
     * ChooseImage opens the source dialog only when both of these are granted, and checks them
     * again on every call.
     */
    private final String[] mandatory_permissions = new String[]{"android.permission.ACCESS_NETWORK_STATE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    private View root_view;
    private TextView tvError;
    private EditText etPostTitle;
    private EditText etPostText;
    private EditText etPrezzoMercatino;
    private EditText etInfoMercatino;
    private LinearLayout layoutMercatino;
    private Spinner category_spinner;
    private Spinner mercatino_reason_spinner;
    private ImageButton rotateImageBtn;
    private ImageButton removeImageBtn;
    /**
     * Index k of images and of checks is slot k, so the add order in onCreate decides which view
     * is slot 0, 1 or 2. A visible check marks its slot as selected for rotate and remove.
     */
    private ArrayList<SimpleDraweeView> images = new ArrayList<>();
    private ArrayList<ImageView> checks = new ArrayList<>();
    /**
     * Path of the image in each slot, null for an empty slot.
     */
    private String[] imagePaths = new String[MAX_IMAGES];
    /**
     * Degrees of each slot: 0, 90, 180 or 270.
     */
    private int[] imageRotation = new int[MAX_IMAGES];
    /**
     * Slot that receives the image being chosen.
     */
    private int slotChoosing;
    /**
     * Parsed as HTML by showError; valideLocal, the image preparation step and the upload callback
     * each overwrite it before showError runs.
     */
    private String error_mgs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning after finish keeps the rest of onCreate from running, so no view of the form
        // is looked up for a visitor.
        if (!User.isUserSync()) {
            startActivity(new Intent(this, HowToInsertPostActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.insert_post);

        root_view = findViewById(R.id.root_view);
        tvError = (TextView) findViewById(R.id.tv_error);
        etPostTitle = (EditText) findViewById(R.id.et_post_title);
        etPostText = (EditText) findViewById(R.id.et_post_testo);
        etPrezzoMercatino = (EditText) findViewById(R.id.et_prezzo_percatino);
        etInfoMercatino = (EditText) findViewById(R.id.et_info_mercatino);
        layoutMercatino = (LinearLayout) findViewById(R.id.layout_mercatino);
        rotateImageBtn = (ImageButton) findViewById(R.id.bt_rotate);
        removeImageBtn = (ImageButton) findViewById(R.id.bt_remove_image);
        // ImageSlotClick uses images.indexOf on the clicked view, so it must be attached only to
        // these three views; any other view gives index -1.
        images.add((SimpleDraweeView) findViewById(R.id.img_post1));
        images.add((SimpleDraweeView) findViewById(R.id.img_post2));
        images.add((SimpleDraweeView) findViewById(R.id.img_post3));
        checks.add((ImageView) findViewById(R.id.check_1));
        checks.add((ImageView) findViewById(R.id.check_2));
        checks.add((ImageView) findViewById(R.id.check_3));
        updateImageButtons();

        // Same adapters as EditPostActivity: positions index the same arrays.
        category_spinner = (Spinner) findViewById(R.id.spinner_post_category);
        mercatino_reason_spinner = (Spinner) findViewById(R.id.spinner_mercatino_reason);
        // Positions in these adapters are turned back into types by selectedType and
        // selectedReason through the same arrays, so adapter and lookup must keep using the same
        // array methods.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, R.layout.post_type_spinner_item, PostType.getPostTypeForInsertPost());
        ArrayAdapter<String> adapterReason = new ArrayAdapter<>(this, R.layout.post_type_spinner_item, MercatinoReason.getReasonForInsertPost());
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapterReason.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        category_spinner.setAdapter(arrayAdapter);
        category_spinner.setOnItemSelectedListener(this);
        mercatino_reason_spinner.setAdapter(adapterReason);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(StringUtils.fromHtml(String.format("<font color=%s>%s</font>",
                getString(R.string.action_bar_title_color), getString(R.string.insert_post_it))));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private PostType selectedType() {
        return PostType.fromDescription(PostType.getPostTypeForInsertPost()[category_spinner.getSelectedItemPosition()]);
    }

    private MercatinoReason selectedReason() {
        return MercatinoReason.fromDescription(MercatinoReason.getReasonForInsertPost()[mercatino_reason_spinner.getSelectedItemPosition()]);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // A Spinner also reports its initial selection, so the mercatino fields start shown or
        // hidden according to the first type.
        layoutMercatino.setVisibility(selectedType() == PostType.MERCATINO ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * An empty slot opens the source choice; a filled one toggles its check for rotate/remove.
     */
    public void ImageSlotClick(View v) {
        int k = images.indexOf(v);
        if (imagePaths[k] == null) {
            // Stored before the permission request and the dialog because onActivityResult
            // receives only the picked image, not the slot.
            slotChoosing = k;
            ChooseImage();
            return;
        }
        ImageView check = checks.get(k);
        // Visibility toggles only between GONE and VISIBLE, and RotateImage, RemoveImage and
        // updateImageButtons treat VISIBLE as selected.
        check.setVisibility(check.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
        updateImageButtons();
    }

    private void updateImageButtons() {
        // Buttons are enabled when at least one check is visible and drawn at 0.4 alpha while
        // disabled; after removing the only checked image both go back to 0.4.
        boolean hasCheck = false;
        for (ImageView check : checks)
            hasCheck |= check.getVisibility() == View.VISIBLE;
        for (ImageButton b : new ImageButton[]{rotateImageBtn, removeImageBtn}) {
            b.setEnabled(hasCheck);
            b.setAlpha(hasCheck ? 1.0F : 0.4F);
        }
    }

    private void ChooseImage() {
        // Missing permissions stop here; the choice resumes in onRequestPermissionsResult once the
        // system answers.
        if (!Permissions.checkPermission(mandatory_permissions, this)) {
            Permissions.requestPermission(mandatory_permissions, this, PERMISSION_REQUEST);
            return;
        }
        new DialogFromCameraOrGallery(this, this).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != PERMISSION_REQUEST)
            return;
        // A single denied permission ends the choice with a Snackbar and leaves the slot empty.
        for (int result : grantResults)
            if (result == PackageManager.PERMISSION_DENIED) {
                Snackbar.make(root_view, R.string.permissions_fault, Snackbar.LENGTH_LONG).show();
                return;
            }
        // All granted: ChooseImage runs again, checks the permissions anew and opens the dialog
        // for the slot still held in slotChoosing.
        ChooseImage();
    }

    @Override
    public void onImageSourceSelected(int source) {
        // Results come back to onActivityResult as request code 5 (camera) or 6 (gallery).
        ImageTools.openImageSourceChooser(this, source);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK)
            return;
        if (requestCode == EImageSource.GALLERY) {
            Uri uri = data.getData();
            // A result without a uri, or a uri that ImageTools.getPath cannot turn into a file
            // path, is reported as an image that cannot load.
            String path = uri == null ? null : ImageTools.getPath(this, uri);
            if (path == null) {
                Snackbar.make(root_view, R.string.cant_load_image, Snackbar.LENGTH_LONG).show();
                return;
            }
            setSlot(slotChoosing, path, uri);
        } else if (requestCode == EImageSource.CAMERA) {
            // The camera result is read as a Bitmap from the extra named data and saved at quality
            // 100 to post_<slot>.jpg, e.g. post_1.jpg for slot 1.
            Bitmap bmp = (Bitmap) data.getExtras().get("data");
            String path = tempPath("post_", slotChoosing);
            if (bmp == null || !Tools.SaveBitmapImage(bmp, path, 100)) {
                Snackbar.make(root_view, R.string.cant_load_image, Snackbar.LENGTH_LONG).show();
                return;
            }
            Uri uri = Uri.fromFile(new File(path));
            // The same file name is reused for every photo of this slot.
            Fresco.getImagePipeline().evictFromCache(uri);
            setSlot(slotChoosing, path, uri);
        }
    }

    /**
     * A null uri empties the slot, and the view shows its placeholder again.
     */
    private void setSlot(int k, String path, Uri uri) {
        // A new image starts upright and unchecked, so a rotation or selection made on the
        // previous image of this slot is dropped.
        imagePaths[k] = path;
        imageRotation[k] = 0;
        images.get(k).setRotation(0);
        images.get(k).setImageURI(uri);
        checks.get(k).setVisibility(View.GONE);
        updateImageButtons();
    }

    private static String tempPath(String prefix, int k) {
        // E.g. tempPath("upload_", 2) ends in upload_2.jpg; the upload_ and post_ prefixes keep
        // the prepared copy from overwriting a camera photo of the same slot.
        return Constats.EMOZIONI_TEMP_IMAGE_PATH + Constats.PATH_SEP + prefix + k + ".jpg";
    }

    /**
     * Turns every checked image a further 90 degrees clockwise.
     */
    public void RotateImage(View v) {
        for (int k = 0; k < MAX_IMAGES; k++)
            if (checks.get(k).getVisibility() == View.VISIBLE) {
                // Only the view is turned here; the file is turned later in prepareImage. E.g. 270
                // + 90 = 360, and % 360 brings it back to 0.
                imageRotation[k] = (imageRotation[k] + 90) % 360;
                images.get(k).setRotation(imageRotation[k]);
            }
    }

    public void RemoveImage(View v) {
        // Each checked slot is emptied on its own, which can leave gaps between filled slots; the
        // upload numbering closes them.
        for (int k = 0; k < MAX_IMAGES; k++)
            if (checks.get(k).getVisibility() == View.VISIBLE)
                setSlot(k, null, null);
    }

    /**
     * At least one image, then the rules of EditPostActivity.formError.
     */
    private boolean valideLocal() {
        // Set first so that returning on a missing image reports it; replaced below when a form
        // rule fails.
        error_mgs = getString(R.string.insert_post_image_mandatory);
        boolean hasImage = false;
        for (String path : imagePaths)
            hasImage |= path != null;
        if (!hasImage)
            return false;

        PostType type = selectedType();
        // The reason is read only for MERCATINO and other types pass null; formError gives null
        // when the form is valid, otherwise the message to show.
        String error = EditPostActivity.formError(this, type, type == PostType.MERCATINO ? selectedReason() : null,
                etPrezzoMercatino, etPostTitle, etPostText);
        if (error != null)
            error_mgs = error;
        return error == null;
    }

    private void showError() {
        tvError.setText(StringUtils.fromHtml(error_mgs));
        tvError.setVisibility(View.VISIBLE);
    }

    /**
     * Shrinks to the maximum size and rotates like RegisterActivity, into dest; the source file is
     * left alone.
     */
    private static boolean prepareImage(String src, String dest, int rotation) {
        // Loaded with reduced memory for the maximum size; the next check resizes it if it is
        // still larger than that.
        Bitmap bmp = Tools.LoadBitmapImageRiduceMemory(src, Constats.MAX_IMAGE_W, Constats.MAX_IMAGE_H);
        if (bmp == null)
            return false;
        // getResizedBitmap takes the height before the width.
        if (bmp.getWidth() > Constats.MAX_IMAGE_W || bmp.getHeight() > Constats.MAX_IMAGE_H)
            bmp = Tools.getResizedBitmap(bmp, Constats.MAX_IMAGE_H, Constats.MAX_IMAGE_W);
        if (rotation != 0)
            bmp = Tools.rotateImage(bmp, rotation);
        boolean saved = Tools.SaveBitmapImage(bmp, dest, 100);
        bmp.recycle();
        return saved;
    }

    /**
     * Prepares the images in the background, then uploads them with the form.
     */
    public void sendPost(View view) {
        Tools.closeKeyboard(this);
        tvError.setVisibility(View.GONE);
        if (!valideLocal()) {
            showError();
            return;
        }
        final ProgressDialog progress = new ProgressDialog(this);
        // Neither back nor a touch outside closes it; only the image error path or the upload
        // callback dismisses it.
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.setTitle(getString(R.string.wait));
        progress.setMessage(getString(R.string.loading));
        progress.show();

        new AsyncTask<Void, Void, Void>() {
            // Written in doInBackground and read in onPostExecute, which AsyncTask runs on the
            // main thread after the background work ends.
            HashMap<String, File> files = new HashMap<>();
            boolean error;

            @Override
            protected Void doInBackground(Void... voids) {
                // Filled slots are numbered from 0 with no gaps.
                int n = 0;
                for (int k = 0; k < MAX_IMAGES; k++) {
                    if (imagePaths[k] == null)
                        continue;
                    String dest = tempPath("upload_", k);
                    // The first slot that cannot be prepared stops the loop and the whole send;
                    // files already prepared are not uploaded.
                    if (!prepareImage(imagePaths[k], dest, imageRotation[k])) {
                        error = true;
                        return null;
                    }
                    // E.g. slots 0 and 2 filled give uploadedfile_0 from upload_0.jpg and
                    // uploadedfile_1 from upload_2.jpg. The HashMap keeps no order; the names
                    // carry it.
                    files.put("uploadedfile_" + n++, new File(dest));
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (error) {
                    progress.dismiss();
                    error_mgs = getString(R.string.cant_save_image);
                    showError();
                    return;
                }
                // upload reads the title, text and spinners as they stand at this moment, on the
                // main thread.
                upload(files, progress);
            }
        }.execute();
    }

    private void upload(HashMap<String, File> files, final ProgressDialog progress) {
        PostType type = selectedType();
        // addValue fills the param of this request whose name matches, since RestParam equality
        // compares names only.
        RestRequest request = RestController.getRestRequest("insert_post");
        request.addValue("token", Token.getToken());
        request.addValue("titolo", etPostTitle.getText().toString());
        request.addValue("testo", etPostText.getText().toString());
        request.addValue("tipo_post", String.valueOf(type.getValue()));
        request.addValue("api_v", String.valueOf(Constats.CURRENT_API_V));
        // Price, info and reason are sent only for MERCATINO posts.
        if (type == PostType.MERCATINO) {
            request.addValue("prezzo", etPrezzoMercatino.getText().toString());
            request.addValue("info", etInfoMercatino.getText().toString());
            request.addValue("mercatino_reason", String.valueOf(selectedReason().getValue()));
        }

        // One decimal: 450 of 1000 bytes gives 45.0 and the message ends in 45.0%.
        final DecimalFormat formatter = new DecimalFormat("#.0");
        RestController.executePostRequestWithParamsAndFiles(request, files, new IRestRequestListener() {
            @Override
            public void onProgress(long current_byte, long tot_byte) {
                // Capped at 100 so a byte count beyond the total never shows more than 100%.
                double perc = Math.min(100d, ((double) current_byte / (double) tot_byte) * 100d);
                progress.setMessage(String.format("%s %s%s", getString(R.string.loading), formatter.format(perc), "%"));
            }

            @Override
            public void onPostExecute(JSONObject response, boolean error) {
                progress.dismiss();
                // Default message, kept when the request failed or the response cannot be parsed;
                // a response with inserted false replaces it with its error_msg.
                error_mgs = getString(R.string.insert_post_error);
                try {
                    if (!error) {
                        if (response.getBoolean("inserted")) {
                            sayOk(response.getInt("id_post"));
                            return;
                        }
                        error_mgs = response.getString("error_msg");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                showError();
            }
        });
    }

    /**
     * After OK the new post is opened and this form closes.
     */
    private void sayOk(final int id_post) {
        // Only a yes button and not cancelable, so onYes is the only way the dialog ends.
        YesNoDialog.buildDialogOnlyYes(this, getString(R.string.ok), getString(R.string.insert_post_ok),
                getString(R.string.ok), android.R.drawable.ic_dialog_info, new YesNoDialog.onDismissDialog() {
                    @Override
                    public void onYes(DialogInterface dialog) {
                        Intent intent = new Intent(InsertPostActivity.this, ViewPostActivity.class);
                        intent.putExtra("id_post", id_post);
                        startActivity(intent);
                        // Closing the form means back from the new post does not return to the
                        // form already sent.
                        finish();
                    }
                }).setCancelable(false).show();
    }
}

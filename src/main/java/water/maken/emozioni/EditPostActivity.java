/*
 * Loads an existing post by id, fills an edit form with it, and either sends the edited title,
 * text, category, market fields and image rotations back to the server or, after a confirmation,
 * disables the post. onCreate wires the views and spinners and starts the "get_post" request. The
 * parsed Post is kept in the post field, which endPostLoad, updatePost and deletePostRemote all
 * read, so saving and deleting need a load that succeeded first. Saving runs Post, then
 * valideLocal with formError, then updatePost; deleting runs deletePost, then deletePostRemote.
 * Both report through error_mgs and showError, and on success sayOk opens the next screen and
 * finishes this one.
 */
package water.maken.emozioni;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net_utils.maken.com.netutils.RestController;
import net_utils.maken.com.netutils.interfaces.IRestRequestListener;
import net_utils.maken.com.netutils.models.RestRequest;

import org.json.JSONObject;

import water.maken.constats.Constats;
import water.maken.enums.MercatinoReason;
import water.maken.enums.PostType;
import water.maken.model.Post;
import water.maken.model.PostMercatino;
import water.maken.model.Token;
import water.maken.tools.StringUtils;
import water.maken.widget_ext.LoadingView;
import water.maken.widget_ext.YesNoDialog;

/**
 * Activity per la modifica del post
 *
 *
 */

public class EditPostActivity extends AppCompatActivity implements
        View.OnTouchListener,
        AdapterView.OnItemSelectedListener {

    private TextView tvError;
    private EditText etPostTitle;
    private EditText etPostText;
    private EditText etPrezzoMercatino;
    private EditText etInfoMercatino;
    private SimpleDraweeView imgPost1;
    private SimpleDraweeView imgPost2;
    private SimpleDraweeView imgPost3;
    /**
     * Fixed order of the three image views; its index is the number used in imageRotation and in
     * the rot_N request keys.
     */
    private ArrayList<SimpleDraweeView> images;
    /**
     * Last rotation in degrees per image, by the same index as images; written by RotateImage.
     */
    private ArrayList<Integer> imageRotation;
    private HashMap<SimpleDraweeView, String> imagesMapping;
    /**
     * Each image view's check mark; a visible mark means the image is selected for rotation, and
     * the keys are the views walked when rotations are sent.
     */
    private HashMap<SimpleDraweeView, ImageView> checkMapping;
    private int id_post;
    /**
     * Set by the load request; null until a reply parses, and needed by save and delete.
     */
    private Post post;
    private SimpleDraweeView imgVideo;
    private LinearLayout layoutImages;
    private LinearLayout layoutMercatino;
    private LinearLayout layoutVideo;
    private ProgressDialog progressDialog;
    private Spinner category_spinner;
    private Spinner mercatino_reason_spinner;
    private ImageButton rotateImageBtn;
    /**
     * Kept so onDestroy can cancel a load still in flight.
     */
    private JsonObjectRequest postRequest;
    private LoadingView loadingView;
    /**
     * Message shown by showError, written by validation and by server replies.
     */
    private String error_mgs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_post);
        // getInt yields 0 when the extra is absent.
        id_post = getIntent().getExtras().getInt("id_post");

        loadingView = new LoadingView(this);
        loadingView.addViewHS(findViewById(R.id.root_view));
        // The overlay's retry button reruns the whole load.
        loadingView.setOnRetryClickListner(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startLoadPostTask();
            }
        });
        layoutImages = (LinearLayout) findViewById(R.id.layout_post_images);
        layoutVideo = (LinearLayout) findViewById(R.id.layout_video);
        layoutMercatino = (LinearLayout) findViewById(R.id.layout_mercatino);
        imgVideo = (SimpleDraweeView) findViewById(R.id.img_video_thumb);

        etPostTitle = (EditText) findViewById(R.id.et_post_title);
        etPostText = (EditText) findViewById(R.id.et_post_testo);
        etPrezzoMercatino = (EditText) findViewById(R.id.et_prezzo_percatino);
        etInfoMercatino = (EditText) findViewById(R.id.et_info_mercatino);
        tvError = (TextView) findViewById(R.id.tv_error);
        progressDialog = new ProgressDialog(this);
        // Not cancelable, so the user cannot leave the form while a save or delete runs; only
        // hideLoadingDialog removes it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setTitle(getString(R.string.wait));
        progressDialog.setMessage(getString(R.string.loading));


        imgPost1 = (SimpleDraweeView) findViewById(R.id.img_post1);
        imgPost2 = (SimpleDraweeView) findViewById(R.id.img_post2);
        imgPost3 = (SimpleDraweeView) findViewById(R.id.img_post3);
        // The lists and maps below share one order: index 0, 1 and 2 stand for imgPost1, imgPost2
        // and imgPost3.
        images = new ArrayList<>();
        images.add(imgPost1);
        images.add(imgPost2);
        images.add(imgPost3);
        imageRotation = new ArrayList<>();
        imageRotation.add(0);
        imageRotation.add(0);
        imageRotation.add(0);
        imagesMapping = new HashMap<>();
        imagesMapping.put(imgPost1, null);
        imagesMapping.put(imgPost2, null);
        imagesMapping.put(imgPost3, null);
        rotateImageBtn = (ImageButton) findViewById(R.id.bt_rotate);
        checkMapping = new HashMap<>();
        checkMapping.put(imgPost1, (ImageView) findViewById(R.id.check_1));
        checkMapping.put(imgPost2, (ImageView) findViewById(R.id.check_2));
        checkMapping.put(imgPost3, (ImageView) findViewById(R.id.check_3));
        mercatino_reason_spinner = (Spinner) findViewById(R.id.spinner_mercatino_reason);
        // Both spinners list descriptions; at save time the selected position is mapped back to an
        // enum with fromDescription on the same array.
        ArrayAdapter<String> adapterReason = new ArrayAdapter<>(this, R.layout.post_type_spinner_item, MercatinoReason.getReasonForInsertPost());
        category_spinner = (Spinner) findViewById(R.id.spinner_post_category);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, R.layout.post_type_spinner_item, PostType.getPostTypeForInsertPost());
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapterReason.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        category_spinner.setAdapter(arrayAdapter);
        category_spinner.setOnItemSelectedListener(this);
        mercatino_reason_spinner.setAdapter(adapterReason);
        mercatino_reason_spinner.setOnItemSelectedListener(this);
        etPostText.setOnTouchListener(this);

        // The keyboard starts hidden instead of opening on the first field.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // The title colour comes from a resource and is applied through a font tag rendered as
        // HTML.
        getSupportActionBar().setTitle(StringUtils.fromHtml(String.format("<font color=%s>%s</font>",
                getString(R.string.action_bar_title_color), getString(R.string.edit_post))));


        // Started last, once every view the callbacks touch has been looked up.
        startLoadPostTask();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up button leaves without saving.
            case android.R.id.home: {
                this.finish();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void startLoadPostTask() {
        final EditPostActivity context = this;
        loadingView.ShowLoading();
        RestRequest request = RestController.getRestRequest("get_post");
        request.addValue("id_post", String.valueOf(id_post));
        request.addValue("token", Token.getToken());
        request.addValue("api_v", String.valueOf(Constats.CURRENT_API_V));

        postRequest = RestController.executeRestRequest(request, new IRestRequestListener() {
            @Override
            public void onPreExecute(JSONObject request) {
                // Cleared before each attempt, so a retry never shows the previous post.
                post = null;
            }

            @Override
            public void onInBackgound(JSONObject response) {

                // The parsed post is what endPostLoad reads; for market posts endPostLoad casts it
                // to PostMercatino.
                post = Post.getPost(response);
            }

            @Override
            public void onError(VolleyError volleyError, JSONObject request) {
                // A request error shows the retry overlay instead of the form.
                loadingView.ShowRetry(getResources().getString(R.string.error_post_loading));
            }

            @Override
            public void onPostExecute(JSONObject response, boolean no_response) {
                // No reply at all gets the same retry overlay.
                if (no_response) {
                    loadingView.ShowRetry(getResources().getString(R.string.error_post_loading));
                } else {
                    // Only the presence of an "error" key counts, whatever its value; the user
                    // then gets a single-button warning whose button opens EmozioniInApneaActivity
                    // and closes this screen.
                    if (response.has("error")) {
                        try {
                            Dialog dialog = (YesNoDialog.buildDialogOnlyYes(context, getString(R.string.warning), response.getString("error_msg"), getString(R.string.ok), R.drawable.ic_warning_24px, new YesNoDialog.onDismissDialog() {
                                @Override
                                public void onYes(DialogInterface dialog) {
                                    Intent intent = new Intent(context, EmozioniInApneaActivity.class);
                                    context.startActivity(intent);
                                    context.finish();

                                }
                            })).create();
                            dialog.show();
                            loadingView.HideLoading();
                        } catch (Exception e) {
                            loadingView.ShowRetry(getResources().getString(R.string.error_post_loading));
                        }
                    } else
                        endPostLoad();
                }
            }
        });
    }

    private void endPostLoad() {

        // With a null post the overlay still goes away and the form stays empty.
        loadingView.HideLoading();

        if (post != null) {
            // Video posts show only their thumbnail; photo posts show the image row instead.
            layoutImages.setVisibility(post.isIsVideo() ? View.GONE : View.VISIBLE);
            layoutVideo.setVisibility(post.isIsVideo() ? View.VISIBLE : View.GONE);
            if (post.isIsVideo())
                imgVideo.setImageURI(post.getMainImage());
            else {
                // Each image source goes to the next view in order, which is made visible.
                int k = 0;
                for (String src : post.getImages()) {
                    images.get(k).setVisibility(View.VISIBLE);
                    images.get(k++).setImageURI(src);
                }
            }
            etPostTitle.setText(post.getTitle());
            etPostText.setText(StringUtils.fromHtml(post.getDescription()));
            String[] types = PostType.getPostTypeForInsertPost();
            // Linear search, ignoring case, for the post's type description in the same array the
            // spinner shows; with entries [A, B, C] and type B the loop stops at idx 1.
            int idx = 0;
            for (String p : types)
                if (p.equalsIgnoreCase(post.getType().getDescription()))
                    break;
                else
                    idx++;
            category_spinner.setSelection(idx);
            if (post.getType() == PostType.MERCATINO) {
                // The cast relies on market posts being parsed as PostMercatino.
                PostMercatino post_m = (PostMercatino) post;
                types = MercatinoReason.getReasonForInsertPost();

                // The same search finds the market reason's position in its spinner.
                int idx_s = 0;
                for (String p : types)
                    if (p.equalsIgnoreCase(post_m.getReason().getDescription()))
                        break;
                    else
                        idx_s++;
                layoutMercatino.setVisibility(View.VISIBLE);
                etInfoMercatino.setText(StringUtils.fromHtml(post_m.getInfo()));
                // The raw price is used, so the field holds the stored value rather than a
                // formatted one.
                etPrezzoMercatino.setText(StringUtils.fromHtml(post_m.getPrezzoRaw()));
                mercatino_reason_spinner.setSelection(idx_s);
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        // Only the category spinner reacts: MERCATINO reveals the market fields and any other type
        // hides them. The reason spinner is read only at save time.
        if (parent == category_spinner) {
            final PostType type = PostType.fromDescription(PostType.getPostTypeForInsertPost()[position]);
            layoutMercatino.setVisibility(type == PostType.MERCATINO ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> view) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Volley does not deliver the reply of a cancelled request, so the load callbacks do not
        // run on a destroyed activity.
        if (postRequest != null)
            postRequest.cancel();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // While a finger is on a multi-line field, the scrolling parent is stopped from taking the
        // gesture, so the field scrolls its own text; ACTION_UP hands touches back to the parent.
        if (v.getId() == R.id.et_post_testo || v.getId() == R.id.et_info_mercatino) {
            v.getParent().requestDisallowInterceptTouchEvent(true);

            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_UP:
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
            }
        }
        // Returning false leaves the field's normal touch handling (cursor, selection) in place.
        return false;
    }

    public void AddImage(final View v) {
        // v must be one of the three image views; its check mark toggles between shown and gone.
        ImageView image = checkMapping.get(v);
        image.setVisibility(image.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
        boolean hasCheck = false;
        // The rotate button is enabled only while at least one mark is visible, and dimmed to 40%
        // opacity otherwise.
        for (ImageView img : checkMapping.values())
            if (img.getVisibility() == View.VISIBLE) {
                hasCheck = true;
                break;
            }
        rotateImageBtn.setEnabled(hasCheck);
        float alpha = hasCheck ? 1.0F : 0.4F;
        rotateImageBtn.setAlpha(alpha);

    }

    public void RotateImage(final View v) {
        for (Map.Entry<SimpleDraweeView, ImageView> entry : checkMapping.entrySet())
            if (entry.getValue().getVisibility() == View.VISIBLE) {

                // Adds 90 degrees to the view's current rotation, and a full turn resets to 0, so
                // values cycle 0, 90, 180, 270, 0: from 270 the sum is 360 and becomes 0.
                int rotation = (int) (entry.getKey().getRotation() + 90);
                if (rotation % 360 == 0)
                    rotation = 0;

                entry.getKey().setRotation(rotation);
                // Records the new angle at the image's index in images.
                imageRotation.set(images.indexOf(entry.getKey()), rotation);
            }
    }

    private boolean valideLocal() {

        // Starts from the generic message, which the first failing rule from formError replaces.
        error_mgs = getString(R.string.generic_error);
        PostType type = PostType.fromDescription(PostType.getPostTypeForInsertPost()[category_spinner.getSelectedItemPosition()]);
        // The reason is looked up only for market posts; otherwise null, which formError ignores.
        MercatinoReason reason = type != PostType.MERCATINO ? null
                : MercatinoReason.fromDescription(MercatinoReason.getReasonForInsertPost()[mercatino_reason_spinner.getSelectedItemPosition()]);
        String error = formError(this, type, reason, etPrezzoMercatino, etPostTitle, etPostText);
        if (error != null) {
            error_mgs = error;
            return false;
        }

        return true;
    }

    /**
     * The rules of valideLocal, shared with InsertPostActivity: the message of the first failing
     * rule, or null. The reason is read only for MERCATINO.
     */
    static String formError(Context c, PostType type, MercatinoReason reason, EditText price, EditText title, EditText text) {
        // Rules in order: a type must be chosen; for market posts a reason, plus a price when the
        // reason is SALE; then a title and a description. A market post with reason SALE, an empty
        // price and an empty title returns the price message, not the title one.
        if (type == PostType.SELEZIONA)
            return c.getString(R.string.choose_post_type);
        if (type == PostType.MERCATINO) {
            if (reason == null || reason == MercatinoReason.SELEZIONA)
                return c.getString(R.string.select_mercatino_reason);
            if (reason == MercatinoReason.SALE && price.getText().toString().trim().length() == 0)
                return c.getString(R.string.post_price_mandatory);
        }
        if (title.getText().toString().trim().length() == 0)
            return c.getString(R.string.post_title_mandatory);
        if (text.getText().toString().trim().length() == 0)
            return c.getString(R.string.post_description_mandatory);
        return null;
    }

    /**
     * Visualizza l'errore restituito dalla funzione valideLocal() o dal server
     */

    public void showError() {
        // The message is rendered as HTML, so server text with markup shows formatted.
        tvError.setText(StringUtils.fromHtml(error_mgs));
        tvError.setVisibility(View.VISIBLE);
    }

    /**
     * @param view view
     */

    public void Post(View view) {
        tvError.setVisibility(View.GONE);
        // The form is checked first; a failure shows the message set by valideLocal.
        if (!valideLocal())
            showError();
        else
            updatePost(view);

    }

    /**
     * Conferma di aver eliminato o modificato il post
     *
     * @param msg    messaggio
     * @param intent 1) reindirizza l'utente alla vista del post se la modifica è andata a buon fine
     *               2) reindirizza l'utente alla mainview in caso di eliminazione del post
     */

    public void sayOk(final String msg, final Intent intent) {
        // The dialog's only button starts the given intent and closes this screen.
        Dialog dialog = (YesNoDialog.buildDialogOnlyYes(EditPostActivity.this, getString(R.string.ok), msg, getString(R.string.ok), android.R.drawable.ic_dialog_info, new YesNoDialog.onDismissDialog() {
            @Override
            public void onYes(DialogInterface dialog) {
                EditPostActivity.this.startActivity(intent);
                EditPostActivity.this.finish();

            }
        })).create();
        dialog.show();
    }

    /**
     * Requires post to be loaded, since its id is sent. Success needs "error" false and "disabled"
     * true; anything else shows the server's error_msg, or a generic error if the reply can't be read.
     */
    private void deletePostRemote() {
        final EditPostActivity context = this;
        // The blocking progress dialog stays up until one of the reply paths hides it.
        showLoadingDialog();
        RestRequest request = RestController.getRestRequest("disable_post");
        request.addValue("token", Token.getToken());
        // post.getId() needs a loaded post.
        request.addValue("id_post", String.valueOf(post.getId()));

        RestController.executePostRequestWithParams(request, new IRestRequestListener() {
            @Override
            public void onPreExecute(JSONObject request) {

            }

            @Override
            public void onPostExecute(JSONObject response, boolean no_response) {

                if (!no_response) {
                    try {

                        if (response.getBoolean("error") || !response.getBoolean("disabled")) {
                            error_mgs = response.getString("error_msg");
                            showError();
                            hideLoadingDialog();
                        } else {
                            // Since the post is gone, the success dialog leads to
                            // EmozioniInApneaActivity instead of the post view.
                            sayOk(getString(R.string.ok_delete_post), new Intent(context, EmozioniInApneaActivity.class));
                            hideLoadingDialog();
                        }
                    } catch (Exception e) {
                        // Missing keys or an unreadable reply land here with the generic edit
                        // error.
                        error_mgs = getString(R.string.error_while_edit_post);
                        showError();
                        hideLoadingDialog();
                    }
                } else {
                    error_mgs = getString(R.string.error_while_edit_post);
                    showError();
                    hideLoadingDialog();
                }
            }
        });

    }

    private void showLoadingDialog() {
        // The isShowing checks make repeated show or hide calls do nothing.
        if (!progressDialog.isShowing())
            progressDialog.show();
    }

    private void hideLoadingDialog() {
        if (progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Metodo associato al bottone Elimina.
     * Implementa l'eliminazione del post sulla base di una doppia conferma
     *
     * @param view view
     */
    public void deletePost(View view) {
        tvError.setVisibility(View.GONE);
        // First confirmation: only the yes button calls deletePostRemote, and undo just closes.
        android.app.AlertDialog.Builder dialog = YesNoDialog.buildDialog(this,
                getString(R.string.delete_post_title),
                getString(R.string.delete_post_message),
                new YesNoDialog.onDismissDialog() {
                    @Override
                    public void onYes(DialogInterface dialog) {
                        deletePostRemote();
                    }
                },
                getString(R.string.yes),
                getString(R.string.undo),
                android.R.drawable.ic_dialog_alert);

        dialog.show();
    }

    /**
     * Vengono effettuate delle chiamate HTTP POST
     *
     * @param view view
     */
    public void updatePost(View view) {
        final EditPostActivity context = this;
        tvError.setVisibility(View.GONE);
        showLoadingDialog();
        // The type comes from the spinner position through the same mapping valideLocal uses.
        PostType type = PostType.fromDescription(PostType.getPostTypeForInsertPost()[category_spinner.getSelectedItemPosition()]);

        RestRequest request = RestController.getRestRequest("edit_post");
        request.addValue("token", Token.getToken());
        request.addValue("testo", etPostText.getText().toString());
        request.addValue("titolo", etPostTitle.getText().toString());
        // The enum's numeric value is sent, not its description.
        request.addValue("tipo_post", String.valueOf(type.getValue()));
        request.addValue("post_id", String.valueOf(post.getId()));
        if (type == PostType.MERCATINO) {
            MercatinoReason reason = MercatinoReason.fromDescription(MercatinoReason.getReasonForInsertPost()[mercatino_reason_spinner.getSelectedItemPosition()]);

            // Market fields are sent only when the loaded post was already a market post; a post
            // switched to MERCATINO sends only type, title and text.
            if (post instanceof PostMercatino) {
                request.addValue("prezzo", etPrezzoMercatino.getText().toString());
                request.addValue("info", etInfoMercatino.getText().toString());
                request.addValue("mercatino_reason", String.valueOf(reason.getValue()));
            }
        }

        // Video posts send no rotations. Photo posts send only non-zero ones, keyed by the image's
        // index: a second image turned once gives rot_1 = "90.0", since getRotation returns a
        // float.
        if (!post.isIsVideo()) {
            for (HashMap.Entry<SimpleDraweeView, ImageView> entry : checkMapping.entrySet())
                if (entry.getKey().getRotation() != 0)
                    request.addValue(String.format("rot_%d", images.indexOf(entry.getKey())), String.valueOf(entry.getKey().getRotation()));
        }

        RestController.executePostRequestWithParams(request, new IRestRequestListener() {
            @Override
            public void onPreExecute(JSONObject request) {

            }

            @Override
            public void onPostExecute(JSONObject response, boolean no_response) {
                try {
                    // No reply, "updated" false, or a missing key each end in an error message; on
                    // success, the confirmation dialog opens ViewPostActivity for the same id.
                    if (!no_response)

                        if (!response.getBoolean("updated")) {
                            hideLoadingDialog();
                            error_mgs = response.getString("error_msg");
                            showError();
                        } else {
                            hideLoadingDialog();
                            // The id travels under "id_post", the same key onCreate reads for this
                            // screen.
                            Intent intent = new Intent(context, ViewPostActivity.class);
                            intent.putExtra("id_post", post.getId());
                            sayOk(getString(R.string.ok_edit_post), intent);
                        }

                    else {
                        hideLoadingDialog();
                        error_mgs = getString(R.string.error_while_edit_post);
                        showError();
                    }
                } catch (Exception e) {
                    hideLoadingDialog();
                    error_mgs = getString(R.string.error_while_edit_post);
                    showError();
                }
            }
        });
    }
}

/*
 * Lets a user choose a new password after a reset, using the user id and code passed in the
 * launching intent's extras. Each start fetches the user's profile and, when the reply holds a
 * user, shows their picture and username. Send checks that both fields match and are not empty,
 * then posts the new password with id, code and token. The background callback replaces the stored
 * session user with the one returned, and the main-thread callback either shows the server's error
 * or a dialog that closes the screen. The sending flag blocks the back button while the post is in
 * flight.
 */
package water.maken.emozioni;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import net_utils.maken.com.netutils.RestController;
import net_utils.maken.com.netutils.interfaces.IRestRequestListener;
import net_utils.maken.com.netutils.models.RestRequest;

import org.json.JSONException;
import org.json.JSONObject;

import water.maken.model.Token;
import water.maken.model.User;
import water.maken.tools.StringUtils;

public class ResetPasswordActivity extends Activity {
    /**
     * Read from the launching intent in onCreate; both are sent with the reset request.
     */
    private int id_user;
    private String code;
    /**
     * Set on the background thread only when the reset succeeds, then read in onPostExecute to
     * save the user's image.
     */
    private User userLoaded;
    private EditText et_password;
    private EditText et_password_repeat;
    private TextView tv_error;
    private ProgressBar progressBar;
    private Button btn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Reimposta la password");
        setContentView(R.layout.reset_password);
        Bundle bundle = getIntent().getExtras();
        // getExtras is used without a null check, so the activity expects to be started with these
        // extras.
        id_user = bundle.getInt("id_user");
        code = bundle.getString("code");
        et_password = (EditText) findViewById(R.id.et_password);
        et_password_repeat = (EditText) findViewById(R.id.et_password_repeat);
        tv_error = (TextView) findViewById(R.id.tv_error);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        btn = (Button) findViewById(R.id.button_send);
    }

    @Override
    public void onBackPressed() {
        // While a reset post is pending, back presses are swallowed; sending is cleared only in
        // the reply callback.
        if (sending) return;
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, including returns from the background, so the profile is fetched
        // again each time.
        LoadUser();
    }

    private void LoadUser(){
        RestRequest request = RestController.getRestRequest("get_user");
        request.addValue("id_user", String.valueOf(id_user));
        request.addValue("token", Token.getToken());
        RestController.executeRestRequest(request, new IRestRequestListener() {
            @Override
            public void onPostExecute(JSONObject rdata, boolean firtKODetected) {
                // A failed first attempt or a missing body leaves the user layout hidden.
                if (firtKODetected || rdata == null) return;
                if (rdata.has("user")){
                    User user = new User(rdata);
                    SimpleDraweeView post_author_image = (SimpleDraweeView) findViewById(R.id.post_author_image);
                    post_author_image.setImageURI(user.getImageUrl(true));
                    TextView tv_username = (TextView) findViewById(R.id.tv_post_author);
                    tv_username.setText(user.getUsername());
                    findViewById(R.id.user_layout).setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * True from the start of a reset post until its reply arrives on the main thread.
     */
    private boolean sending;
    public void Send(View v){
        String password = et_password.getText().toString();
        String r_password = et_password_repeat.getText().toString();
        // The mismatch is checked before the empty check, so two empty fields pass here and then
        // return silently.
        if (!password.equals(r_password)){
            setError(getString(R.string.error_rpt_password));
            return;
        }
        if (password.length() == 0) return;
        sending = true;
        RestRequest request = RestController.getRestRequest("reset_password");
        request.addValue("password", password);
        request.addValue("r_password", r_password);
        request.addValue("id_user", String.valueOf(id_user));
        request.addValue("code", code);
        request.addValue("token", Token.getToken());
        showLoading();
        final ResetPasswordActivity context = this;
        RestController.executePostRequestWithParams(request, new IRestRequestListener() {

            @Override
            public void onPreExecute(JSONObject rdata) {

            }

            @Override
            public void onInBackgound(JSONObject rdata) {
                // Runs off the main thread; on success the previously stored user is logged out
                // and replaced by the one in the reply, so onPostExecute finds userLoaded already
                // set.
                try {
                    boolean ok = rdata.getBoolean("success");
                    if (!ok) return;
                    User.LogoutFromSharedSetting();
                    userLoaded = new User(rdata);
                    userLoaded.StoreUserInSharedSettings();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPostExecute(JSONObject rdata, boolean firtKODetected) {
                // Cleared before any parsing, so back works again even if the reply is null or
                // malformed.
                sending = false;
                if (rdata != null) {
                    try {
                        boolean ok = rdata.getBoolean("success");
                        if (!ok){
                            // The server's error text may hold HTML; setError renders it through
                            // fromHtml.
                            setError(rdata.getString("error"));
                        } else {
                            userLoaded.SaveUserImageOnDisk(null);
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle(context.getString(R.string.password_changed));
                            builder.setMessage(context.getString(R.string.password_changed_success));
                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            });
                            builder.show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Runs for every reply, including null ones, so the send button comes back
                // whatever the outcome.
                hideLoading();
            }
        });
    }

    private void setError(String error){
        tv_error.setVisibility(View.VISIBLE);
        tv_error.setText(StringUtils.fromHtml(error));
    }

    protected void showLoading() {
        // Hides any earlier error along with the button; hideLoading shows the button again but
        // leaves the error hidden until setError is called.
        tv_error.setVisibility(View.GONE);
        btn.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    protected void hideLoading() {
        btn.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }


}

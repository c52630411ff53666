/*
 * Dialog that asks for a username or email and posts a "forget_password" request with it. The
 * field starts with the stored username. While the request runs, the send button is replaced by a
 * progress bar. The reply's "error" flag chooses between an inline error message and a success
 * alert, which replaces the dialog.
 */
package water.maken.emozioni;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import net_utils.maken.com.netutils.RestController;
import net_utils.maken.com.netutils.interfaces.IRestRequestListener;
import net_utils.maken.com.netutils.models.RestRequest;

import org.json.JSONException;
import org.json.JSONObject;

import water.maken.model.Token;
import water.maken.model.User;
import water.maken.tools.StringUtils;

public class DialogForgetPassword extends Dialog implements android.view.View.OnClickListener {
    protected Context context;
    private Button btn;
    private ProgressBar progressBar;
    protected EditText et_email;

    public DialogForgetPassword(Context context) {
        super(context);
        this.context = context;
        setContentView(R.layout.dialog_forget_password);

        // The title is a fixed string, unlike the other titles here, which come from resources.
        setTitle("password dimenticata");
        // Copies the window attributes and widens the dialog to the full screen width, with the
        // height fitted to the content.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lp);
        btn = (Button) findViewById(R.id.button_send_forget_password);
        btn.setOnClickListener(this);
        et_email = (EditText) findViewById(R.id.tv_username_or_email);
        String previous_username = User.getUsernameStored();
        et_email.setText(previous_username);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
    }

    @Override
    public void onClick(View v) {
        ((TextView) findViewById(R.id.tv_error)).setVisibility(View.GONE);
        String email = et_email.getText().toString().trim();

        // Blank input shows an error and sends no request.
        if (email.length() == 0) {
            setError(context.getString(R.string.insert_username_or_password));
            return;
        }
        RestRequest request = RestController.getRestRequest("forget_password");
        request.addValue("email_username", email);
        request.addValue("token", Token.getToken());
        showLoading();
        RestController.executePostRequestWithParams(request, new IRestRequestListener() {
            @Override
            public void onPreExecute(JSONObject object) {

            }

            @Override
            public void onPostExecute(JSONObject object, boolean error) {
                // A null reply skips to hideLoading, which only brings the button back and shows
                // no message.
                if (object != null) {
                    try {
                        // Both "error" and "msg" must be present; a missing key is logged and
                        // leaves the dialog open.
                        if (object.getBoolean("error")) {
                            setError(object.getString("msg"));
                        } else {
                            //success
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle(context.getString(R.string.request_sent));
                            builder.setMessage(StringUtils.fromHtml(object.getString("msg")));
                            builder.setPositiveButton(R.string.ok, null);
                            builder.show();
                            // The alert is built on the dialog's context, so it stays on screen
                            // after this dialog closes.
                            DialogForgetPassword.this.dismiss();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Runs on every path, so the button always comes back after a reply.
                hideLoading();
            }
        });

    }

    protected void showLoading() {
        btn.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

    }

    protected void hideLoading() {
        btn.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);

    }

    /**
     * The message is rendered as HTML, so server text can carry markup.
     */
    protected void setError(String message) {
        ((TextView) findViewById(R.id.tv_error)).setText(StringUtils.fromHtml(message));
        ((TextView) findViewById(R.id.tv_error)).setVisibility(View.VISIBLE);
    }
}

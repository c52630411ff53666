/*
 * Asks the server to resend the account confirmation email, reusing the forgotten-password
 * dialog's email field, error area and loading indicator. A click clears any old error, then
 * either shows a message for an empty field or posts the trimmed entry with the session token to
 * "resend_confirm". When the reply's "send" is true, it shows the server's HTML report in a new
 * alert and closes itself; when "send" is false, it shows the server's error. After each reply the
 * loading indicator is hidden and the optional callback is told.
 */
package water.maken.emozioni;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import net_utils.maken.com.netutils.RestController;
import net_utils.maken.com.netutils.interfaces.IRestRequestListener;
import net_utils.maken.com.netutils.models.RestRequest;

import org.json.JSONException;
import org.json.JSONObject;

import water.maken.model.Token;
import water.maken.tools.StringUtils;

/**
 * Dialog per il reinvio dell'email di conferma
 */

public class DialogResendConfirmCode extends DialogForgetPassword {

    /**
     * Interfaccia per la gestione della risposta del server
     * all'invio della mail
     */
    public interface IOnSentRequest {

        void OnSent();
    }

    private IOnSentRequest callback;

    /**
     * @param context context
     */

    public DialogResendConfirmCode(Context context) {
        super(context);

        // Set after the parent constructor, so this is the title the dialog shows.
        setTitle(R.string.send_confermation_email);
    }


    /**
     * imposta la callback per ricevere le notifiche
     *
     * @see IOnSentRequest
     */
    public void setCallback(IOnSentRequest callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        ((TextView) findViewById(R.id.tv_error)).setVisibility(View.GONE);
        String username = et_email.getText().toString().trim();

        // Input made only of spaces trims to empty and counts as missing.
        if (username.length() == 0) {
            setError(context.getString(R.string.insert_username_or_password));
        } else {
            RestRequest request = RestController.getRestRequest("resend_confirm");
            request.addValue("email_username", username);
            request.addValue("token", Token.getToken());
            showLoading();
            RestController.executePostRequestWithParams(request, new IRestRequestListener() {
                @Override
                public void onPreExecute(JSONObject request) {

                }

                @Override
                public void onPostExecute(JSONObject response, boolean no_response) {
                    try {
                        // With a null reply nothing is shown; the code falls through to hiding the
                        // loading indicator and notifying the callback.
                        if (response != null) {
                            if (!response.getBoolean("send"))
                                setError(response.getString("error"));
                            else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle(context.getString(R.string.request_sent));
                                // The report is rendered as HTML.
                                builder.setMessage(StringUtils.fromHtml(response.getString("report")));
                                builder.setPositiveButton(R.string.ok, null);
                                builder.show();

                                // The alert is a separate dialog built on the context, so closing
                                // this one does not close it.
                                dismiss();

                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();

                    }
                    hideLoading();
                    // Reached on every reply, including "send" false and replies whose keys cannot
                    // be read.
                    if (callback != null)
                        callback.OnSent();
                }
            });

        }
    }
}

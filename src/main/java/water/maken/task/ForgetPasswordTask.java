/*
 * Password-recovery task that shows a non-cancelable dialog, builds a request URL with the
 * URL-encoded username or email in the background, and then dismisses the dialog and hands an
 * error flag and message to the callback on the UI thread. The background step sets error to true
 * along with a could-not-reach-server message, and those are the values the callback receives.
 */
package water.maken.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import water.maken.constats.Constats;
import water.maken.intefaces.IForgetPasswordResponse;

public class ForgetPasswordTask extends AsyncTask<Void, Void, Void> {

    private ProgressDialog progress;
    private String email_username;
    private String msg;
    private boolean error;
    private IForgetPasswordResponse callback;
    private Context context;

    public ForgetPasswordTask(String uOrE, Context con, IForgetPasswordResponse callB) {

        this.email_username = uOrE;
        this.callback = callB;
        this.context = con;
        this.progress = new ProgressDialog(this.context);
        this.progress.setCancelable(false);
    }

    @Override
    protected void onPreExecute()
    {
        progress.setTitle("Attendi");
        progress.setMessage("Inviando la richiesta di recupero password...");
        progress.show();
    }

    @Override
    protected Void doInBackground(Void... params) {

        try {
            // URLEncoder with UTF-8 turns spaces into + and escapes reserved characters, so "a
            // b@c" becomes "a+b%40c". A null value throws NullPointerException, which the
            // UnsupportedEncodingException handler does not catch.
            String url = Constats.EMOZIONI_JSON + Constats.FORGET_PASSWORD + String.format("?email_username=%s", URLEncoder.encode(this.email_username, "UTF-8"));

            this.error = true;
            this.msg = "Impossibile contattare il server. Riprovare!";

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void res) {

        if(progress.isShowing())
            progress.dismiss();


        // Runs on the UI thread after the dialog is dismissed; callback must not be null.
        this.callback.ForgetPassword(this.error, this.msg);
    }

}

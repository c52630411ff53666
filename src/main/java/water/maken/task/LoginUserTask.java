/*
 * Logs a user in by posting username, password, stored token and API version with a synchronous
 * HTTP client from the background thread. On the UI thread it then dismisses the dialog and passes
 * four values to the callback: the login flag, the message, the loaded user and a
 * replace-stored-user flag. The message defaults to a could-not-reach-server text and is replaced
 * by the response's msg when present. login and userLoaded stay false and null unless the response
 * says login is true.
 */
package water.maken.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import net_utils.maken.com.netutils.RestController;

import org.json.JSONException;
import org.json.JSONObject;

import water.maken.constats.Constats;
import water.maken.intefaces.IUserLogin;
import water.maken.model.Token;
import water.maken.model.User;

public class LoginUserTask extends AsyncTask<Void, Void, Void> {

    private ProgressDialog progress;
    private IUserLogin callBackObj;
    private Activity context;
    private boolean login;
    private String Username;
    private String Password;
    private String message;
    private User    userLoaded;
    /**
     * Assigned right after userLoaded is built, so it is true only when a User was constructed
     * from the response.
     */
    private boolean cancelUserFromDB;

    public LoginUserTask(Activity c, String u, String p, IUserLogin callBack) {

        this.Username = u;
        this.Password = p;
        this.context = c;
        this.progress = new ProgressDialog(this.context);
        this.progress.setCancelable(false);
        this.progress.setCanceledOnTouchOutside(false);
        this.callBackObj = callBack;

    }

    @Override
    protected void onPreExecute()
    {
        progress.setTitle("Attendi");
        progress.setMessage("Autenticazione..");
        progress.show();
    }

    @Override
    protected void onPostExecute(Void res) {

        if(progress.isShowing())
            progress.dismiss();

        // Runs on the UI thread after the dialog closes; doInBackground has already filled these
        // fields synchronously.
        callBackObj.LoginUser(this.login, this.message, this.userLoaded, this.cancelUserFromDB);
    }

    @Override
    protected Void doInBackground(Void... args) {

        // This default is what the callback gets when onSuccess never runs, because no failure
        // handler is overridden.
        this.message = "Impossibile contattare il server. Riprovare!";

        RequestParams params = new RequestParams();
        params.put("username", this.Username);
        params.put("password", this.Password);
        params.put("token", Token.getToken());
        // The API version is sent as its decimal string.
        params.put("api_v", String.valueOf(Constats.CURRENT_API_V));

        // The sync client runs the handler on this thread, so the fields are set on return.
        RestController.getSyncHttpClient().post(Constats.EMOZIONI_JSON + Constats.DO_LOGIN_PAGE, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // optString keeps the current default message when msg is absent.
                    message = response.optString("msg", message);
                    // A missing login key throws after msg has been read, so login stays false
                    // while the message may already come from the server.
                    login = response.getBoolean("login");
                    if (login) {
                        userLoaded = new User(response);
                        // The new user replaces whoever was stored.
                        cancelUserFromDB = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        return null;
    }


}

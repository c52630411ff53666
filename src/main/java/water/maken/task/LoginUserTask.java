package water.maken.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import water.maken.intefaces.IUserLogin;
import water.maken.model.User;

/**
 * Login with username and password; the outcome travels through the fields to the LoginUser
 * callback.
 */
public class LoginUserTask extends AsyncTask<Void, Void, Void> {

    private ProgressDialog progress;
    private IUserLogin callBackObj;
    private Activity context;
    private boolean login;
    private String Username;
    private String Password;
    private String message;
    private User    userLoaded;
    private boolean user_image_saved;

    public LoginUserTask(Activity c, String u, String p, IUserLogin callBack) {

        this.Username = u;
        this.Password = p;
        this.context = c;
        this.progress = new ProgressDialog(this.context);
        this.progress.setCancelable(false);
        // The dialog cannot be closed by back or an outside touch.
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

        // Fields not set in doInBackground arrive as false or null.
        callBackObj.LoginUser(this.login, this.message, this.userLoaded, this.user_image_saved);
    }

    @Override
    protected Void doInBackground(Void... args) {




        return null;
    }


}

/*
 * Loads a user behind a non-cancelable progress dialog, then dismisses the dialog and passes a
 * success flag and the User to the callback. The background step sets successLoaded to false and
 * returns null, so the callback receives false and null.
 */
package water.maken.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import water.maken.intefaces.IUserLoader;
import water.maken.model.User;

public class LoadUserTask extends AsyncTask<Integer, Void, User> {

    private ProgressDialog progress;
    private IUserLoader userCallback;
    private Activity context;
    private boolean successLoaded;

    public LoadUserTask(Activity context, IUserLoader callBack) {

        this.userCallback = callBack;
        this.context = context;
        this.progress = new ProgressDialog(this.context);
        this.progress.setCancelable(false);
        this.progress.setCanceledOnTouchOutside(false);

    }

    @Override
    protected void onPreExecute()
    {
        progress.setTitle("Attendi");
        progress.setMessage("Caricamento in corso..");
        progress.show();
    }

    @Override
    protected User doInBackground(Integer... params) {

        successLoaded = false;

        return null;

    }


    @Override
    protected void onPostExecute(User u) {

        if(progress.isShowing())
            progress.dismiss();

        // Runs on the UI thread after the dialog is dismissed; userCallback must not be null.
        userCallback.ReceiveUser(successLoaded, u);

    }
}

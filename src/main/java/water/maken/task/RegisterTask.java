/*
 * Registration task tied to RegisterActivity. It shows a non-cancelable dialog and runs a
 * background step that sets an error message and sets saved to false. On the UI thread it then
 * dismisses the dialog and calls the activity's showError or showSucces with the message,
 * depending on saved.
 */
package water.maken.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import water.maken.emozioni.R;
import water.maken.emozioni.RegisterActivity;

public class RegisterTask extends AsyncTask<Void, Void, Void> {

    private ProgressDialog progress;
    private RegisterActivity context;
    private int imageRotation;
    private String userImagePath;
    private String message;
    private boolean saved;

    public RegisterTask(RegisterActivity c, String uip, int ir) {

        this.context = c;
        this.imageRotation = ir;
        this.userImagePath = uip;
        this.progress = new ProgressDialog(this.context);
        this.progress.setCancelable(false);
    }

    @Override
    protected void onPreExecute()
    {
        progress.setTitle("Attendi");
        progress.setMessage(this.context.getString(R.string.loading_register_it));
        progress.show();
    }

    @Override
    protected Void doInBackground(Void... params) {

        try {

            // saved is false after this step, so onPostExecute takes the showError path with this
            // message.
            message = "Impossibile stabilire una connessione. Riprovare!";
            this.saved = false;

        }
        catch(Exception ex)
        {
            this.saved = false;
            ex.printStackTrace();
        }


        return null;
    }


    @Override
    protected void onPostExecute(Void res) {

        if(progress.isShowing())
            progress.dismiss();

        // Calls RegisterActivity methods directly and shows the same message field in either
        // branch.
        if(!saved)
            this.context.showError(message);
        else
            this.context.showSucces(message);

    }


}

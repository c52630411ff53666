/*
 * Runs first-launch setup as an AsyncTask behind a non-cancelable progress dialog. The background
 * step initializes settings, applies patches, checks subscriptions and then tests the network,
 * reporting NO_INTERNET when there is none. Back on the UI thread, if no token is stored, it
 * requests one by device id and records any failure in the shared result field. Otherwise it
 * checks for a new app version and syncs ads. When the callback runs, it gets success only while
 * the result is still OK, plus the result itself, and it is skipped if the activity has been
 * destroyed.
 */
package water.maken.task;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import net_utils.maken.com.netutils.RestController;
import net_utils.maken.com.netutils.interfaces.IRestRequestListener;
import net_utils.maken.com.netutils.models.RestRequest;

import org.json.JSONException;
import org.json.JSONObject;

import water.maken.emozioni.R;
import water.maken.enums.EFirstInstallationResult;
import water.maken.intefaces.IAfterInstallation;
import water.maken.model.Token;
import water.maken.tools.DeviceTools;
import water.maken.tools.Net;
import water.maken.tools.Settings;
import water.maken.tools.Tools;
import water.maken.tools.ads.AdsProvider;

public class FirstInstallation extends AsyncTask<Void, String, Boolean> {

    private static final int       TOTAL_OPS = 5;
    private ProgressDialog         progress;
    private Activity               context;
    private IAfterInstallation     callback;
    /**
     * Shared outcome. It starts as OK, doInBackground changes it when there is no network, and the
     * token listener changes it on failure. onPostExecute and the listener read it to build the
     * callback arguments.
     */
    private EFirstInstallationResult result;
    private FragmentManager fm;
    private static final String TAG = FirstInstallation.class.getSimpleName();


    public FirstInstallation(Activity context, FragmentManager fm, IAfterInstallation callback) {

        this.context = context;
        this.callback = callback;
        this.fm = fm;
        this.progress = new ProgressDialog(this.context);
        this.progress.setCancelable(false);
        result = EFirstInstallationResult.OK;


    }

    @Override
    protected void onPreExecute()
    {
        progress.setTitle(R.string.wait);
        progress.setMessage(context.getString(R.string.wait));
        progress.show();
    }


    private void setResult(EFirstInstallationResult result)
    {
        this.result = result;
    }

    private EFirstInstallationResult getResult()
    {
        return this.result;
    }


    @Override
    protected Boolean doInBackground(Void... params) {

        Log.v(TAG, "executing FirstInstallation task");
        // Runs off the UI thread. The network test comes last, so settings, patches and the
        // subscription check run even when offline.
        Settings.init(context);
        Tools.applyPatches();

        Net.checkSubscriptions();

        if (!Net.isNetworkAvailable(context)) {
            result = EFirstInstallationResult.NO_INTERNET;
            return false;
        }

        return true;
    }

    @Override
    protected void onProgressUpdate(String... values) {
      // Shows the first value passed to publishProgress as the dialog message.
      String value = values[0];


        progress.setMessage(value);
    }

    /**
     * The parameter shadows the field; this.result holds the enum outcome. After a failure
     * callback, the token step is skipped.
     */
    @Override
    protected void onPostExecute(final Boolean result) {

        // doInBackground returns false only on the no-network path, so this.result is NO_INTERNET
        // here.
        if(!result && callback != null)
        {
            if(progress.isShowing())
                progress.dismiss();
            callback.afterInstallationCallback(false,this.result);
            return;

        }

        Log.v(TAG,"token present:"+(Token.getToken() != null)); // verify if token has been got succesfully

        // With no stored token, one is requested from the server keyed by device id. The callback
        // then fires from the request listener, not from this method.
        if(Token.getToken() == null)
        {

            RestRequest request = RestController.getRestRequest("get_token");
            request.addValue("device_id", DeviceTools.GetDeviceID(context));

            RestController.executeRestRequest(request, new IRestRequestListener() {
                @Override
                public void onPostExecute(JSONObject response, boolean error) {

                    // obtain token
                    if(!error)
                    {
                        try {
                            // A false saved flag, a missing key or a request error each set the
                            // token-unavailable result, which makes the callback report failure.
                            boolean saved = response.getBoolean("saved");

                            if (saved) {

                                Log.v(TAG, "token saved on remote");
                                    // get token
                                    String token = response.getString("uuid");

                                Log.v(TAG, "Pesca Sub Token obtained");
                                // The uuid value is stored as the token only when saved is true.
                                Token.saveToken(token);

                            } else
                                FirstInstallation.this.setResult(EFirstInstallationResult.PESCASUB_TOKEN_UNAVAILABLE);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            FirstInstallation.this.setResult(EFirstInstallationResult.PESCASUB_TOKEN_UNAVAILABLE);
                        }
                    } else
                        FirstInstallation.this.setResult(EFirstInstallationResult.PESCASUB_TOKEN_UNAVAILABLE);

                    // Pool: dimissing activity before call this method => context.isDestroyed() == true;
                    if (FirstInstallation.this.context.isDestroyed())
                        return;

                    // Unlike the branch where a token is already present, this path skips the
                    // new-version check and the ads sync. The dialog is dismissed before the
                    // callback runs.
                    if(progress.isShowing())
                        progress.dismiss();
                    // Success only while the result is still OK. A failed request counts as no token.
                    FirstInstallation.this.callback.afterInstallationCallback(FirstInstallation.this.getResult() == EFirstInstallationResult.OK, FirstInstallation.this.getResult());
                }
            });

        }else
        {

            // Pool: dimissing activity before call this method => context.isDestroyed() == true;
            if (context.isDestroyed())
                return;


            if(progress.isShowing())
                progress.dismiss();
            // Reached only when a token was already stored before this task ran.
            DeviceTools.checkNewVersionAvailable(context,fm);


            AdsProvider.getInstance().syncWithCommandServer();
            // Reports success only if nothing has moved the result away from OK.
            callback.afterInstallationCallback(getResult() == EFirstInstallationResult.OK, getResult());
        }


    }

}

/*
 * AsyncTask wrapper that relays the start and end of a GET request to a callback. onPreExecute is
 * forwarded before the background step, and the step's JSONObject result is forwarded to
 * onPostExecute. The background step returns null, so the callback receives null.
 */
package water.maken.task;

import android.os.AsyncTask;

import org.json.JSONObject;

import water.maken.intefaces.IHttpGetCallback;

public class GenericHttpGetRequest extends AsyncTask<Void, Void, JSONObject> {

    private IHttpGetCallback callback;
    private String uri;

    public GenericHttpGetRequest(IHttpGetCallback callback, String uri) {

        this.callback = callback;
        this.uri = uri;

    }

    @Override
    protected void onPreExecute()
    {
        this.callback.onPreExecute();
    }

    @Override
    protected void onPostExecute(JSONObject response) {

        this.callback.onPostExecute(response);

    }

    @Override
    protected JSONObject doInBackground(Void... params) {

        return null;
    }
}

/*
 * HTTP GET hooks run before, in background and after, plus a Context getter.
 */
package water.maken.intefaces;

import android.content.Context;

import org.json.JSONObject;

public interface IHttpGetCallback {
    void onPreExecute();
    void onBackground(JSONObject jsonObject);
    void onPostExecute(JSONObject jsonObject);

    Context getContext();
}

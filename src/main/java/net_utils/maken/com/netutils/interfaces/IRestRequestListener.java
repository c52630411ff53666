package net_utils.maken.com.netutils.interfaces;

import com.android.volley.VolleyError;

import org.json.JSONObject;

/**
 * Only onPostExecute must be implemented. The other callbacks do nothing by default, so subclasses
 * override just what they need.
 */
public abstract class IRestRequestListener {
    //QUANDO LA RICHIESTA é AVVIATA
    public void onPreExecute(JSONObject request){}

    public void onProgress(long byte_uploaded, long total_byte_size){};

    //ELABORA DEI DATI IN UN THREAD DIVERSO DALL'UI THREAD
    public void onInBackgound(JSONObject response){
    }

    //QUANDO LA RICHIESTA é TERMINATA
    public abstract void onPostExecute(final JSONObject result, final boolean success);

    public void onError(final VolleyError error, final JSONObject response){}
}

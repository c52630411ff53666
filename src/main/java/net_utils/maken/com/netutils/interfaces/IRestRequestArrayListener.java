package net_utils.maken.com.netutils.interfaces;

import com.android.volley.VolleyError;

import org.json.JSONArray;

public interface IRestRequestArrayListener {
    //QUANDO LA RICHIESTA é AVVIATA
    void onPreExecute(JSONArray request);

    //ELABORA DEI DATI IN UN THREAD DIVERSO DALL'UI THREAD
    void onInBackgound(JSONArray request);

    //QUANDO LA RICHIESTA é TERMINATA
    void onPostExecute();

    /**
     * Gets the Volley error when the request fails.
     */
    void onError(VolleyError error);
}

package net_utils.maken.com.netutils.interfaces;

import com.android.volley.VolleyError;

/**
 * String version of the request listener. Every callback must be implemented.
 */
public interface IRestStringRequestListener {
    //QUANDO LA RICHIESTA é AVVIATA
    void onPreExecute(String request);

    //ELABORA DEI DATI IN UN THREAD DIVERSO DALL'UI THREAD
    void onInBackgound(String request);

    //QUANDO LA RICHIESTA é TERMINATA
    void onPostExecute();

    void onError(VolleyError error);
}

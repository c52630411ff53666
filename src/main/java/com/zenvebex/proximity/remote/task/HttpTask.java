package com.zenvebex.proximity.remote.task;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.zenvebex.proximity.util.Logger;
import com.zenvebex.proximity.util.StringUtils;

import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Task to make HTTP requests.
 *
 * @see android.os.AsyncTask
 */
public class HttpTask extends AsyncTask<Void, Integer, Void> {
    /**
     * GET unless setMethod is called. Only POST writes a body, so PUT sends none.
     */
    private Method method = Method.GET;
    private String url;
    /**
     * In these HashMaps a repeated key keeps the last value, and the sending order is not
     * preserved.
     */
    private final HashMap<String,String> postParams = new HashMap<>();
    private final HashMap<String,String> headers = new HashMap<>();
    private String requestBody;
    private String responseBody;
    private int responseCode;
    private Error error;

    private CompletionListener completionListener;

    /**
     * Sets the URL related to this <code>HttpTask</code>.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Sets the method used from this <code>HTTPTask</code>.
     */
    public void setMethod(Method method) {
        this.method = method;
    }

    /**
     * Registers the callback to get the result of this <code>HTTPTask</code>.
     *
     * @see CompletionListener
     */
    public void setCompletionListener(CompletionListener completionListener) {
        this.completionListener = completionListener;
    }

    /**
     * Adds a parameter to the <code>HTTPTask</code> call when it uses
     * <code>Method.POST</code>.
     *
     * @param   key
     *          the parameter key
     * @param   value
     *          the parameter value
     */
    public void addPost(String key, String value) { this.postParams.put(key, value); }

    /**
     * Adds a header to the <code>HTTPTask</code> call.
     * More than one header can be added.
     * <p>If no "Content-Type" header is set for a POST call, it defaults
     * to "application/x-www-form-urlencoded".
     * </p>
     *
     * @param   key
     *          the header key
     * @param   value
     *          the header value
     */
    public void addHeader(String key, String value) { this.headers.put(key, value); }

    /**
     * Sets a raw String as body of the call, instead of using POST params.
     * <p>
     * Must be used together with <code>method = Method.POST</code>.
     * </p>
     *
     * @param   requestBody
     *          the custom String sent as body of the call
     */
    public void setRequestBody(String requestBody) {
        this.requestBody = requestBody;
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (TextUtils.isEmpty(url)) {
            // Thrown outside the try, so it never reaches the CompletionListener as an Error.
            throw new IllegalArgumentException("Missing url parameter");
        }

        try {
            HttpURLConnection httpConn = (HttpURLConnection)new URL(url).openConnection();
            httpConn.setRequestMethod(method.getValue());
            // 20000 ms, i.e. 20 seconds for connecting and 20 seconds for each read.
            httpConn.setReadTimeout(20000);
            httpConn.setConnectTimeout(20000);
            httpConn.setDoInput(true);

            // headers
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                httpConn.setRequestProperty(entry.getKey(), entry.getValue());
            }

            if (method == Method.POST) {
                httpConn.setDoOutput(true);
                // Headers are applied first, so a Content-Type set by the caller is kept and the
                // form default only fills the gap.
                if (httpConn.getRequestProperty("Content-Type") == null) {
                    httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                }

                OutputStream os = httpConn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

                // request body or post params
                if (requestBody != null) {
                    writer.write(requestBody);
                } else {
                    writer.write(StringUtils.buildQueryString(postParams));
                }

                writer.flush();
                writer.close();
                os.close();
            }

            responseCode = httpConn.getResponseCode();

            // Any 2xx counts as success, e.g. 204 / 100 = 2.04, floored to 2.
            if (Math.floor(responseCode / 100d) == 2) {
                InputStream responseStream = httpConn.getInputStream();
                if (responseStream != null) {
                    responseBody = StringUtils.fromInputStream(responseStream, "UTF-8");
                }
            } else {
                // Non-2xx bodies are read from the error stream, since getInputStream() throws for
                // error statuses.
                InputStream errorStream =  httpConn.getErrorStream();
                if (errorStream != null) {
                    responseBody = StringUtils.fromInputStream(errorStream, "UTF-8");
                }
            }

        } catch (Throwable t) {
            Logger.e("HttpTask Error : " + t.getLocalizedMessage(), t);
            // responseCode stays 0 when the failure happens before a status is read.
            error = new Error(t.getLocalizedMessage(), t);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // Runs on the main thread, and without a listener the result is discarded. An AsyncTask
        // runs only once, so these fields are never reset.
        if (completionListener != null) {
            completionListener.onComplete(responseCode, responseBody, error);
        }
    }

    /** Interface to manage async task delivering */
    public interface CompletionListener {
        /**
         * It's called when the task completes.
         *
         * @param responseCode the HTTP code result, 0 if no response code was received
         * @param responseBody the response of the call, it can be null
         * @param error        the error occurred during the call, otherwise null
         */
        void onComplete(int responseCode, String responseBody, Error error);
    }

    /**
     * HTTP methods available.
     */
    public enum Method {
        GET("GET"),
        POST("POST"),
        PUT("PUT");

        private final String value;

        Method(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}

package com.zenvebex.proximity.remote;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import com.zenvebex.proximity.model.RemoteObject;
import com.zenvebex.proximity.remote.task.HttpTask;
import com.zenvebex.proximity.util.Logger;
import com.zenvebex.proximity.util.StringUtils;

import org.json.JSONObject;

import java.net.URL;
import java.util.HashMap;

/**
 * Calls the SDK's servers through {@link HttpTask}. The URL is endpoint + path; get() sends its
 * params as the query string, post() sends its body as JSON. Every request has the header
 * <pre>
 * BASIC:     Authorization: Basic base64(apiKey ":" secret)
 * SIGNATURE: Authorization: Signature apiKey ":" ts ":" hmacSha256(secret, ts ":" apiKey ":" METHOD ":" target ":" body)
 * </pre>
 * where ts is the Unix time in seconds, target the URL's path and query exactly as sent (the HTTP
 * request line's target), body "" for GET, and the HMAC lower-case hex.
 */
public class Client {

    /**
     * The configuration server. The system property "zenvebex.server" replaces it when set.
     */
    private static final String APPMANAGER_ENDPOINT = "https://appmanager.example/api/v1.0/";

    private String endpoint;
    private String apiKey;
    private String secret;
    private Authorization authorization;
    private boolean parallelExecution;

    private Client() {
    }

    public static Client newInstance() {
        return new Client();
    }

    public void setEndpoint(String endpoint) {
        String server = System.getProperty("zenvebex.server");
        this.endpoint = APPMANAGER_ENDPOINT.equals(endpoint) && !TextUtils.isEmpty(server) ? server : endpoint;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public void setAuthorization(Authorization authorization) {
        this.authorization = authorization;
    }

    /**
     * True runs requests on AsyncTask's thread pool; false (default) one after another on its
     * serial executor.
     */
    public void setParallelExecution(boolean parallelExecution) {
        this.parallelExecution = parallelExecution;
    }

    public void get(String path, HashMap<String, String> params, CompletionListener listener) {
        String url = endpoint + path;
        if (params != null && !params.isEmpty()) {
            url += "?" + StringUtils.buildQueryString(params);
        }
        execute(HttpTask.Method.GET, url, null, listener);
    }

    public void post(String path, String body, CompletionListener listener) {
        execute(HttpTask.Method.POST, endpoint + path, body, listener);
    }

    private void execute(HttpTask.Method method, String url, String body, final CompletionListener listener) {
        HttpTask task = new HttpTask();
        task.setUrl(url);
        task.setMethod(method);
        task.addHeader("Accept", "application/json");
        if (body != null) {
            task.addHeader("Content-Type", "application/json; charset=utf-8");
            task.setRequestBody(body);
        }
        if (authorization == Authorization.BASIC) {
            task.addHeader("Authorization", "Basic " + Base64.encodeToString((apiKey + ":" + secret).getBytes(), Base64.NO_WRAP));
        } else if (authorization == Authorization.SIGNATURE) {
            task.addHeader("Authorization", "Signature " + sign(method, url, body));
        }

        task.setCompletionListener(new HttpTask.CompletionListener() {
            @Override
            public void onComplete(int responseCode, String responseBody, Error error) {
                // A body that is not a JSON object reaches the listener as null.
                RemoteObject remoteObject = null;
                if (!TextUtils.isEmpty(responseBody)) {
                    try {
                        remoteObject = new RemoteObject(new JSONObject(responseBody));
                    } catch (Exception e) {
                        Logger.e("Response is not a JSON object", e);
                    }
                }
                listener.onComplete(responseCode, remoteObject, error);
            }
        });

        if (parallelExecution) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    private String sign(HttpTask.Method method, String url, String body) {
        String target;
        try {
            target = new URL(url).getFile();
        } catch (Exception e) {
            target = url;
        }
        String ts = String.valueOf(System.currentTimeMillis() / 1000);
        String payload = ts + ":" + apiKey + ":" + method.getValue() + ":" + target + ":" + (body != null ? body : "");
        return apiKey + ":" + ts + ":" + StringUtils.hmacSha256(secret, payload);
    }

    public enum Authorization {
        BASIC,
        SIGNATURE
    }

    public interface CompletionListener {
        /**
         * Called on the main thread.
         *
         * @param statusCode the HTTP status, 0 if none was received
         * @param remoteObject the response body when it is a JSON object, otherwise null
         * @param error the error occurred during the call, otherwise null
         */
        void onComplete(int statusCode, RemoteObject remoteObject, Error error);
    }
}

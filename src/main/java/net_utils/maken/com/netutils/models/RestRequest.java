/*
 * Describes one named REST call and turns its parameter list into either a request URL or a body
 * map. The caller sets root_url and rawUrl, then calls finalize_request to join them into
 * base_url. After that, getRequestUrl rebuilds the result from params on each call. For POST it
 * copies every param into mParams. For any other method it substitutes $name placeholders and
 * appends query parameters. getPostParameters and getVolleyJsonRequestBody read mParams, so they
 * see data only after getRequestUrl has run for a POST.
 */
package net_utils.maken.com.netutils.models;

import android.net.Uri;
import android.util.Log;

import com.android.volley.Request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net_utils.maken.com.netutils.enums.ERestMethod;
import net_utils.maken.com.netutils.enums.ERestParamType;

import org.json.JSONObject;

public class RestRequest {

    private static final String TAG = "RestRequest";

    private String name;

    private String root_url;

    private String base_url;

    private String requestUrl;

    private ArrayList<RestParam> params = new ArrayList<>();

    private ERestMethod method;

    /**
     * Filled only by buildRequestUrl for POST requests and null until then.
     */
    private Map<String, String> mParams;

    private String rawUrl = null;

    /**
     * Set by addValue and cleared on every getRequestUrl call.
     */
    private boolean dirty;

    public RestRequest(String name) {
        this.name = name;

        this.requestUrl = null;

        this.method = null;

        this.mParams = null;

        this.dirty=false;
    }

    public RestRequest(String name, ERestMethod enumMethod) {
        this(name);

        this.method = enumMethod;
    }

    public void setRoot_url(String root_url) {
        this.root_url = root_url;
    }

    public void setRawUrl(String raw_url) {
        this.rawUrl = raw_url;
    }

    public void finalize_request() {
        // Joins root and path with exactly one slash. Root "a/" with raw "/b" drops the root's
        // slash, giving "a/b". Root "a" with raw "b" inserts one, giving "a/b". Both must be set
        // first.
        String trailing_slash = this.root_url.endsWith("/") || this.rawUrl.startsWith("/") ? "" : "/";
        String root = this.root_url.endsWith("/") && this.rawUrl.startsWith("/") ? this.root_url.substring(0, this.root_url.length() - 1) : this.root_url;
        this.base_url = String.format("%s%s%s",root, trailing_slash, this.rawUrl);
    }

    public boolean isPostRequest() {
        return this.method == ERestMethod.POST;
    }

    public JSONObject getVolleyJsonRequestBody() {
        if(isPostRequest()) {
            return getPostJsonParameters();
        }
        return null;
    }

    public int getVolleyRequestType() {
        // Every method except POST, including PUT and DELETE, maps to Volley's GET.
        return !isPostRequest() ? Request.Method.GET : Request.Method.POST;
    }

    public Map<String, String> getPostParameters() {
        return this.mParams;
    }

    public JSONObject getPostJsonParameters() {
        return new JSONObject(this.mParams);
    }

    private void buildRequestUrl() {
        Iterator<RestParam> iterator;
        // Starts again from base_url on each call, so finalize_request must run first and repeated
        // calls don't stack substitutions.
        this.requestUrl = this.base_url;

        if(isPostRequest()) {
            this.mParams = new HashMap<>();
            for(RestParam param : this.params) {
                this.mParams.put(param.getName(), param.getValue());
            }
            return;
        }

        boolean hasAppended = false;
        iterator = this.params.iterator();
        while(iterator.hasNext()) {
            RestParam param = iterator.next();
            // A missing required value is only logged, so its placeholder stays in the URL. A
            // missing optional INURL value has its $name placeholder removed.
            if(param.getValue()==null) {
                if(param.isRequired()) {
                    Log.e(TAG, String.format("%s param value is required for the RestRequest %s", param.getName(), this.name));
                } else {
                    if(param.getParamType() == ERestParamType.INURL) {
                        this.requestUrl = this.requestUrl.replace(String.format("$%s", param.getName()), "");
                    }
                }
            } else {
                if(param.getParamType() == ERestParamType.APPENDED) {
                    // The first appended value opens the query with ?, later ones use &. For
                    // example, a=1 then b=2 give ?a=1&b=2.
                    String paramStr =  !hasAppended ? "?" : "&";
                    this.requestUrl = this.requestUrl + String.format("%s%s=%s", paramStr, param.getName(), Uri.encode(param.getValue()));
                    hasAppended = true;
                } else if(param.getParamType() == ERestParamType.INURL) {
                    // Replaces every occurrence of $name with the encoded value. NONE and INBODY
                    // params are not added to the URL.
                    this.requestUrl = this.requestUrl.replace(String.format("$%s",param.getName()), Uri.encode(param.getValue()));
                }
            }
        }
    }

    public void setParams(ArrayList<RestParam> params) {
        // Empties the old list before swapping it out, so any other holder of that list sees it
        // cleared.
        if(this.params != null) {
            this.params.clear();
        }
        this.params = params;
    }

    public String getRequestUrl(boolean compiled) {
        buildRequestUrl();

        this.dirty = false;

        return this.requestUrl;
    }

    public String getRequestUrl() {
        return getRequestUrl(this.dirty);
    }

    public void addParam(RestParam param) {
        // A param already present, as judged by RestParam.equals, is not added twice.
        if(this.params!=null && this.params.contains(param)) {
            return;
        }
        this.params.add(param);
    }

    public void addValue(final String paramName, final String paramValue) {
        if(paramValue==null)
            return;
        // Finds the stored param through equality with this name-only instance. If no entry
        // matches, indexOf returns -1 and get throws.
        RestParam param = new RestParam(paramName);
        this.params.get(this.params.indexOf(param)).setValue(paramValue);
        this.dirty = true;
    }

    public void invalidateAllParams() {
        if(this.params == null)
            return;

        for(RestParam param : this.params) {
            param.invalidate();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RestRequest that = (RestRequest) o;

        // Identity rests on the name alone, consistent with hashCode. Two null names count as
        // equal.
        return !(name != null ? !name.equals(that.name) : that.name != null);

    }

    public String getName() {
        return this.name;
    }

    @Override
    public int hashCode() {
        return name != null ? name.hashCode() : 0;
    }
}

/*
 * Loads REST request definitions from a raw XML resource into a static list, then sends them, or
 * plain URLs, over HTTP through two libraries: a Volley queue for JSON requests and cached loopj
 * clients for form and file POSTs and file downloads. init must run first, since it sets the
 * Context, creates the queue and fills the list that getRestRequest and the key-based execute
 * methods search. Custom headers given to init are returned by the getHeaders override of each
 * Volley request and copied into each loopj client when that client is first built. Successful
 * JSON responses reach the listener through an AsyncTask, so it sees onPreExecute, onInBackgound
 * and onPostExecute in that order.
 */
package net_utils.maken.com.netutils;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.util.Xml;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net_utils.maken.com.netutils.enums.ERestMethod;
import net_utils.maken.com.netutils.enums.ERestParamType;
import net_utils.maken.com.netutils.interfaces.IRestImageDownload;
import net_utils.maken.com.netutils.interfaces.IRestRequestArrayListener;
import net_utils.maken.com.netutils.interfaces.IRestRequestListener;
import net_utils.maken.com.netutils.models.RestParam;
import net_utils.maken.com.netutils.models.RestRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RestController {

	private static final String TAG = "RestController";
	/**
	 * Set once by init. parseXML reads resources through it and the Volley queue is built from it,
	 * so calling parseXML before init fails on a null context.
	 */
	private static Context context;
	/**
	 * Guards both init overloads, so repeat calls keep the first Context, queue, request list and
	 * headers.
	 */
	private static boolean initComplete = false;
	private static RequestQueue queue;
	/**
	 * Parsed definitions in XML order. getRestRequest hands out these shared instances, not
	 * copies.
	 */
	private static ArrayList<RestRequest> requests;
	/**
	 * Taken from the root element and copied into each request as it is parsed; setRootUrl
	 * replaces it afterwards.
	 */
	private static String root_url;

	/**
	 * Null unless the three-argument init was used. It is read by the Volley getHeaders overrides
	 * and when the loopj clients are first created.
	 */
	private static HashMap<String, String> customHeaders;


	/**
	 * Shared by the Volley retry policy and both loopj clients; TIMEOUT is in milliseconds.
	 */
	private final static int MAX_RETRIES = 3;
    // 30 s
    private final static int TIMEOUT = 30000;

	
	/**
	 * Runs only once: a second call, even with another resource id, returns at once. The flag is
	 * set only after parseXML returns, so a runtime exception thrown while parsing leaves init
	 * open to be called again.
	 */
	public static void init(Context cont,int xmlFileId){
		if(initComplete) return;
		requests = new ArrayList<RestRequest>();
		context = cont;
		queue = Volley.newRequestQueue(context);
		parseXML(xmlFileId);
		initComplete = true;
	}
	
	/**
	 * The inner init does the parsing and sets the flag, so the headers are stored after it. They
	 * must be in place before the first getAsyncHttpClient or getSyncHttpClient call, because
	 * those clients copy headers only when they are created.
	 */
	public static void init(Context cont,int xmlFileId, HashMap<String, String> customH){
		if(initComplete){
            Log.v(TAG,"init already completed, ignoring....");
            return;
        }
		init(cont,xmlFileId);
		customHeaders = customH;
		initComplete = true;
	}


	/**
	 * Expects a rest root element whose children are root and request elements. The root element
	 * should come before the requests, since parseRequest copies root_url at the moment each
	 * request is read. Parse and IO errors are printed and swallowed, keeping any requests read
	 * before the error, and the stream is closed in the finally block.
	 */
	public static void parseXML(int xmlFileId){
		InputStream stream = context.getResources().openRawResource(xmlFileId);
	    try {
	        XmlPullParser parser = Xml.newPullParser();
	        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
	        // A null encoding lets the parser detect the encoding from the stream.
	        parser.setInput(stream, null);
	        parser.nextTag(); 
	        parser.require(XmlPullParser.START_TAG, null, "rest");
	         
	        while (parser.next() != XmlPullParser.END_TAG) {

	            // Text and whitespace between elements are skipped.
	            if (parser.getEventType() != XmlPullParser.START_TAG) {
	                continue;
	            }
	            String name = parser.getName();
	            if (name.equalsIgnoreCase("root")) {
	            	parser.require(XmlPullParser.START_TAG, null, "root");
	                // readText leaves the parser on the closing root tag, which the next require
	                // checks.
	                root_url = readText(parser);
	                parser.require(XmlPullParser.END_TAG, null, "root");
	            } else if (name.equalsIgnoreCase("request")) {
	                requests.add(parseRequest(parser));
	            } 
	    }
	    } catch (XmlPullParserException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();
	    } finally {
	        try {
	            stream.close();
	        } catch (IOException ignored) {
	        }
	    }
	    
	}	
	
	
	/**
	 * Returns the element's text and advances to its closing tag. For an empty element such as
	 * <url/>, next() already returns END_TAG, so the result is "" and the parser sits on the
	 * closing tag; callers' require checks hold in both cases.
	 */
	private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
	    String result = "";
	    if (parser.next() == XmlPullParser.TEXT) {
	        result = parser.getText();
	        parser.nextTag();
	    }
	    return result;
	}
	
	/**
	 * Reads one request element with name and method attributes and optional url and params
	 * children. The method attribute is upper-cased before ERestMethod.valueOf, so "get" and "GET"
	 * both match. A missing attribute or an unknown value throws a runtime exception that the
	 * catch blocks in parseXML do not handle.
	 */
	private static RestRequest parseRequest(XmlPullParser parser) throws IOException ,XmlPullParserException {
		
		parser.require(XmlPullParser.START_TAG, null, "request");

		String requestName = parser.getAttributeValue(null,"name");
		ERestMethod method = ERestMethod.valueOf(parser.getAttributeValue(null,"method").toUpperCase());
		RestRequest request = new RestRequest(requestName, method);
		request.setRoot_url(root_url);
		while (parser.next() != XmlPullParser.END_TAG){
			if (parser.getEventType() != XmlPullParser.START_TAG) {
	            continue;
	        }

			if(parser.getName().equalsIgnoreCase("url")){
				parser.require(XmlPullParser.START_TAG, null, "url");
				request.setRawUrl(readText(parser));
				parser.require(XmlPullParser.END_TAG, null, "url");
			}
			// Each par element inside params becomes a RestParam whose text is the element body.
			if(parser.getName().equalsIgnoreCase("params")){
				parser.require(XmlPullParser.START_TAG, null, "params");

				while (parser.next() != XmlPullParser.END_TAG){

					if (parser.getEventType() !=  XmlPullParser.START_TAG) {
						continue;
					}
					
					if(parser.getName().equalsIgnoreCase("par")){
						parser.require(XmlPullParser.START_TAG, null, "par");

						// Boolean.valueOf gives true only for "true" in any letter case; a missing
						// required attribute gives false.
						boolean required = Boolean.valueOf(parser.getAttributeValue(null,"required"));
						// Like the method, the type attribute must match an ERestParamType name
						// once upper-cased.
						ERestParamType type = ERestParamType.valueOf(parser.getAttributeValue(null,"type").toUpperCase());
						String paramText = readText(parser);
						
						RestParam param = new RestParam(paramText);
						param.setRequired(required);
						param.setParamType(type);
						request.addParam(param);
						parser.require(XmlPullParser.END_TAG, null,"par");

					}
				}
			}
			
		}
		// Called after the url and all params are set, so it sees the complete definition;
		// setRootUrl calls it again after changing the root.
		request.finalize_request();
		return request;
	}
	
	public static String getRootUrl(){
		return root_url;
	}

	/**
	 * Points every parsed request at another root, as if the XML had named it.
	 */
	public static void setRootUrl(String url){
		root_url = url;
		// Requests are updated in place. root_url is also stored, so a later parseXML run copies
		// the new value too.
		for (RestRequest request : requests) {
			request.setRoot_url(url);
			request.finalize_request();
		}
	}
	
	/**
	 * Builds a throwaway RestRequest holding only the key and relies on RestRequest equality,
	 * because contains and indexOf both call equals. It returns null for an unknown key. Otherwise
	 * it calls invalidateAllParams on the stored, shared instance before returning it.
	 */
	public static RestRequest getRestRequest(String key){
		key.toLowerCase().trim();
		RestRequest blank_request = new RestRequest(key);
		if(!requests.contains(blank_request))
        {
            return null;
        }
        RestRequest request = requests.get(requests.indexOf(blank_request));
		
		request.invalidateAllParams();
		return request;
		
	}
	
	/**
	 * An unknown key is dropped without calling the listener.
	 */
	public static void executeRestRequest(String key,IRestRequestListener callback){
		RestRequest request = getRestRequest(key);
		if(request == null) return;
		executeRestRequest(request, callback);
	}
	
	public static void executeRestRequestArray(String key,IRestRequestArrayListener callback){
		RestRequest request = getRestRequest(key);
		if(request == null) return;
		executeRestRequestArray(request, callback);
	}

    /**
     * Cancels only loopj requests made through the async client for this context; true lets
     * running ones be interrupted. Requests already in the Volley queue keep running.
     */
    public static void cancelPendingRequests(Activity ctx){
        getAsyncHttpClient().cancelRequests(ctx, true);
    }

    /**
     * Streams the body into target through the cached async client. The callback may be null; when
     * present it gets the original URL, with true on success and false on failure.
     */
    public static void downloadImage(final String image_url, File target , final IRestImageDownload callback){
        getAsyncHttpClient().get(image_url, new FileAsyncHttpResponseHandler(target) {

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                if(callback != null){
                    callback.onDownload(true,image_url);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  File file) {
                if(callback != null){
                    callback.onDownload(false,image_url);
                }
            }
        });
    }

    /**
     * Blocks the calling thread until the download ends. If the folder of target does not exist it
     * is created with mkdirs, and a failure reports false without sending a request.
     */
    public static void downloadImageSync(final String image_url, File target , final IRestImageDownload callback){
        // target must have a parent folder, since a bare file name makes getParentFile return
        // null.
        if(!target.getParentFile().exists()){
            try{
               if(!target.getParentFile().mkdirs()){
                   if(callback != null){
                       callback.onDownload(false,image_url);
                   }
                   return;
               }
            }catch (Exception e){
                if(callback != null){
                    callback.onDownload(false,image_url);
                }
                return;
            }
        }
        // SyncHttpClient runs the handler on this thread before get returns, so the callback fires
        // before this method exits.
        getSyncHttpClient().get(image_url, new FileAsyncHttpResponseHandler(target) {

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                if(callback != null){
                    callback.onDownload(true,image_url);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  File file) {
                if(callback != null){
                    callback.onDownload(false,image_url);
                }
            }
        });
    }


	
	/**
	 * Sends the request's POST parameters as form fields through loopj instead of Volley. A
	 * request that is not POST is logged and dropped without calling the listener. On success,
	 * onPreExecute and onPostExecute(response, false) run on the UI thread with onInBackgound on a
	 * worker thread between them. On failure the listener gets onError and then onPostExecute with
	 * true.
	 */
	public static void executePostRequestWithParams(final RestRequest request, final IRestRequestListener listner){
		if(!request.isPostRequest()){
			Log.e(TAG, String.format("cant execute request %s because it is not a POST request", request.getName()));
			return;
		}
        String requestUrl = request.getRequestUrl();
		getAsyncHttpClient().post(requestUrl, new RequestParams(request.getPostParameters()),  new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					final JSONObject response) {

				AsyncTask tsk = new AsyncTask() {

					@Override
					protected void onProgressUpdate(Object[] values) {
						super.onProgressUpdate(values);
					}

					@Override
					protected Object doInBackground(Object... params) {
						listner.onInBackgound(response);	 
						return null;
					}

					@Override
					protected void onPreExecute() {
						listner.onPreExecute(response);
					}

					@Override
					protected void onPostExecute(Object result) {
						listner.onPostExecute(response, false);

					}
				};
				// From Honeycomb on, plain execute runs tasks one at a time, so the thread pool
				// executor lets several responses be handled in parallel.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					tsk.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				else
					tsk.execute();
			}		

			@Override
			public void onProgress(long bytesWritten, long totalSize) {
				listner.onProgress(bytesWritten, totalSize);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					JSONObject errorResponse) {
				// The loopj throwable is wrapped in a VolleyError so both libraries report through
				// the same listener type, and any JSON error body is passed along.
				VolleyError err = new VolleyError(throwable);
				listner.onError(err, errorResponse);
				listner.onPostExecute(errorResponse,true); 
			}

			// Used when the failure body is not JSON, so the raw text becomes the error message
			// and no JSONObject is passed.
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				listner.onError(new VolleyError(responseString), null);
				listner.onPostExecute(null,true); 
			}
		});
	}

	/**
	 * Every file is sent as "image/jpg" whatever its content. If adding a file throws, the listener
	 * gets onError(null, null) and onPostExecute(null, true), and nothing is sent.
	 */
	public static void executePostRequestWithParamsAndFiles(final RestRequest request, HashMap<String, File> files,final  IRestRequestListener listner){
        if(!request.isPostRequest()){
			Log.e(TAG, String.format("cant execute request %s because it is not a POST request", request.getName()));
			return;
		}
        String requestUrl = request.getRequestUrl();
        AsyncHttpClient client = getAsyncHttpClient();
        RequestParams params = new RequestParams();
        // Form fields are copied first, so the files are added to the same multipart body.
        for(String key : request.getPostParameters().keySet()){
            params.put(key,request.getPostParameters().get(key));
        }
        try {
            for(String key : files.keySet()){
                params.put(key,files.get(key),"image/jpg");
            }
        } catch (Exception e) {
            e.printStackTrace();
            listner.onError(null,null);
            listner.onPostExecute(null,true);
            return;
        }

        client.post(requestUrl, params,  new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					final JSONObject response) {

				AsyncTask tsk = new AsyncTask() {
					
					@Override
					protected Object doInBackground(Object... params) {
						 listner.onInBackgound(response);
						 return null;
					}

					@Override
					protected void onPreExecute() {
						 listner.onPreExecute(response);
					}

					@Override
					protected void onPostExecute(Object result) {
						 listner.onPostExecute(response, false);
						
					}
				};
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					tsk.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				else
					tsk.execute();
			}		
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					JSONObject errorResponse) {
				// For example, status 500 with a null throwable gives the message "status 500 ,
				// error: NONE".
				VolleyError err = new VolleyError(String.format("status %d , error: %s", statusCode,throwable == null ? "NONE" : throwable.getMessage()));
				listner.onError(err, errorResponse);
				listner.onPostExecute(errorResponse,true); 
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				VolleyError err = new VolleyError(String.format("status %d , error: %s", statusCode,throwable == null ? "NONE" : throwable.getMessage()));
				listner.onError(err, null);
				listner.onPostExecute(null,true); 
			}

			@Override
			public void onProgress(long bytesWritten, long totalSize) {
				listner.onProgress(bytesWritten, totalSize);
			}
		});
	}

    private static AsyncHttpClient client = null;

    /**
     * Built lazily and then reused by every loopj call, so the timeouts and custom headers are
     * fixed at first use. The constructor arguments keep loopj's NoHttpResponseException
     * workaround off and use ports 80 and 443 for http and https.
     */
    public static AsyncHttpClient getAsyncHttpClient(){
        if(client != null) return client;

        client = new AsyncHttpClient(false,80,443);

        client.setTimeout(TIMEOUT);
        client.setMaxRetriesAndTimeout(MAX_RETRIES,TIMEOUT);
        client.setResponseTimeout(TIMEOUT);
        if(customHeaders != null){
            for(String key : customHeaders.keySet()){
                client.addHeader(key, customHeaders.get(key));
            }
        }
        return client;
    }

    private static SyncHttpClient client_sync = null;

    /**
     * Follows the same caching rule as the async client. Calls through it block the caller until
     * the response has been handled.
     */
    public static SyncHttpClient getSyncHttpClient(){
        if(client_sync != null) return client_sync;

        client_sync = new SyncHttpClient();

        client_sync.setMaxRetriesAndTimeout(MAX_RETRIES,TIMEOUT);
        client_sync.setResponseTimeout(TIMEOUT);
        if(customHeaders != null){
            for(String key : customHeaders.keySet()){
                client_sync.addHeader(key, customHeaders.get(key));
            }
        }
        return client_sync;
    }

    /**
     * Sends a Volley GET to any absolute URL, bypassing the XML definitions and root URL. Success
     * follows the same AsyncTask sequence as the POST methods, but errors call onPostExecute(err,
     * true) before onError, the reverse of the loopj order.
     */
    public static void executeRestRequestGetRaw(String url, final IRestRequestListener listner){
        if(listner == null) return;
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET,url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        AsyncTask tsk = new AsyncTask() {

                            @Override
                            protected Object doInBackground(Object... params) {
                                listner.onInBackgound(response);
                                return null;
                            }

                            @Override
                            protected void onPreExecute() {
                                listner.onPreExecute(response);
                            }

                            @Override
                            protected void onPostExecute(Object result) {
                                listner.onPostExecute(response, false);

                            }
                        };
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            tsk.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        else
                            tsk.execute();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        JSONObject err = null;
                        NetworkResponse networkResponse = error.networkResponse;
                        // Only a non-200 response with a body is parsed. The bytes are decoded
                        // with the platform default charset, and a body that is not JSON leaves
                        // err null after the stack trace is printed.
                        if(networkResponse != null && networkResponse.data != null && networkResponse.statusCode != 200){
                            String resp =  new String( networkResponse.data );
                            try {
                                err = new JSONObject(resp);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        listner.onPostExecute(err,true);
                        listner.onError(error,err);
                    }
                })
                {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        if(customHeaders != null){
                            return customHeaders;
                        }
                        return super.getHeaders();
                    }
                };
        setRequestBehaviour(jsObjRequest);
        queue.add(jsObjRequest);
    }

    /**
     * DefaultRetryPolicy grows the timeout by the backoff multiplier on each retry, so with 1f it
     * doubles: 30 s, then 60, 120 and 240 s over the three retries. Caching is turned off for this
     * request, and the whole queue cache is cleared before the request is queued, which also drops
     * entries stored for other requests.
     */
    private static void setRequestBehaviour(Request request){
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 1f));
        request.setShouldCache(false);
        if(queue.getCache() != null) queue.getCache().clear();
    }

	/**
	 * Uses the HTTP method, built URL and JSON body that the RestRequest supplies. Returns the
	 * queued Volley request so a caller can cancel it, or returns null and sends nothing when the
	 * listener is null.
	 */
	public static JsonObjectRequest executeRestRequest(RestRequest request, final IRestRequestListener listner){
		if(listner == null) return null;
		JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (request.getVolleyRequestType(),request.getRequestUrl(), request.getVolleyJsonRequestBody(), new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(final JSONObject response) {
						AsyncTask tsk = new AsyncTask() {

							@Override
							protected Object doInBackground(Object... params) {
								 listner.onInBackgound(response);	 
								 return null;
							}

							@Override
							protected void onPreExecute() {
								 listner.onPreExecute(response);
							}

							@Override
							protected void onPostExecute(Object result) {
								 listner.onPostExecute(response, false);
								
							}
						};
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
							tsk.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						else
							tsk.execute();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						JSONObject err = null;
						NetworkResponse networkResponse = error.networkResponse;
						if(networkResponse != null && networkResponse.data != null && networkResponse.statusCode != 200){
							String resp =  new String( networkResponse.data );
				            try {
								err = new JSONObject(resp);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						listner.onPostExecute(err,true); 
						listner.onError(error, err);
				    }
				})
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                if(customHeaders != null){
                    return customHeaders;
                }
                return super.getHeaders();
            }
        };
        setRequestBehaviour(jsObjRequest);
        queue.add(jsObjRequest);
        return jsObjRequest;
	}
	
	/**
	 * Sends a GET with no body whatever method the definition names, and expects a JSON array. The
	 * array listener has a simpler contract: onPostExecute takes no arguments, and a failure calls
	 * only onError with the VolleyError.
	 */
	public static void executeRestRequestArray(RestRequest request, final IRestRequestArrayListener listner){
		
		if(listner == null) return;
		JsonArrayRequest jsArrRequest = new JsonArrayRequest
                (Request.Method.GET,request.getRequestUrl(),null, new Response.Listener<JSONArray>() {
					@Override
					public void onResponse(final JSONArray response) {
						

						AsyncTask tsk = new AsyncTask() {

							@Override
							protected Object doInBackground(Object... params) {
								 listner.onInBackgound(response);	 
								 return null;
							}

							@Override
							protected void onPreExecute() {
								 listner.onPreExecute(response);
							}

							@Override
							protected void onPostExecute(Object result) {
								 listner.onPostExecute();
								
							}
						};
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
							tsk.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						else
							tsk.execute();
					}

				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
				        listner.onError(error);
				    }
				}){
					@Override
					public Map<String, String> getHeaders() throws AuthFailureError {
                        if(customHeaders != null){
                            return customHeaders;
                        }
						return super.getHeaders();
					}
				};

        setRequestBehaviour(jsArrRequest);

		queue.add(jsArrRequest);
		
	}

}

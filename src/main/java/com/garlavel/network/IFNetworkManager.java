/*
 * Wraps one Volley request queue to send string GET and POST requests with shared headers,
 * per-request timeouts and its own delayed retries. The public get and post methods all lead into
 * executeRequest. It merges headers, picks the timeout and queues a StringRequest whose error
 * callback goes to handleError. handleError either schedules the same request again after
 * retryIntervalMs with one fewer retry left, or passes the error to the caller's listener. The
 * default timeout, retry interval and common headers live on the singleton and apply to every
 * request built after they change.
 */
package com.garlavel.network;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class IFNetworkManager {
    private static IFNetworkManager instance;
    private final RequestQueue requestQueue;
    private final Map<String, String> commonHeaders = new HashMap<>();
    /**
     * Fallback timeout in milliseconds, used when a call passes a timeout of zero or less.
     */
    private int timeoutMs = 30000;
    /**
     * Delay in milliseconds before each retry, read at the moment the retry is scheduled.
     */
    private int retryIntervalMs = 2000;

    private IFNetworkManager(Context context) {
        // Uses the application context, so the queue does not hold the caller's Activity.
        this.requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        commonHeaders.put("User-Agent", "CustomUserAgent/1.0");
    }

    /**
     * Only the first call's context is used. Later calls ignore their argument and return the same
     * manager.
     */
    public static synchronized IFNetworkManager getInstance(Context context) {
        if (instance == null) {
            instance = new IFNetworkManager(context);
        }
        return instance;
    }

    /**
     * The process-wide queue, for the requests that other classes build themselves.
     */
    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    /**
     * count is the number of retries after the first attempt, and timeout is in milliseconds.
     * params are appended to the URL, so no body is sent.
     */
    public void get(String url,
                    Map<String, String> params,
                    Map<String, String> customerHeaders,
                    int count,
                    int timeout,
                    Response.Listener<String> successListener,
                    Response.ErrorListener errorListener) {
        executeRequest(Request.Method.GET, buildUrlWithParams(url, params), null, customerHeaders, BodyType.FORM, count, timeout, successListener, errorListener);
    }

    /**
     * params go in the body, as form fields for FORM or as one JSON object for JSON.
     */
    public void post(String url,
                     Map<String, String> params,
                     Map<String, String> customerHeaders,
                     BodyType bodyType,
                     int count,
                     int timeout,
                     Response.Listener<String> successListener,
                     Response.ErrorListener errorListener) {
        executeRequest(Request.Method.POST, url, params, customerHeaders, bodyType, count, timeout, successListener, errorListener);
    }

    /**
     * Passing 0 for count and timeout gives a single attempt with the default timeout.
     */
    public void get(String url,
                    Map<String, String> params,
                    Map<String, String> customerHeaders,
                    Response.Listener<String> successListener,
                    Response.ErrorListener errorListener) {
        get(url, params, customerHeaders, 0, 0, successListener, errorListener);
    }

    public void post(String url,
                     Map<String, String> params,
                     Map<String, String> customerHeaders,
                     BodyType bodyType,
                     Response.Listener<String> successListener,
                     Response.ErrorListener errorListener) {
        // Same defaults as the short GET overload: one attempt, using timeoutMs.
        post(url, params, customerHeaders, bodyType, 0, 0, successListener, errorListener);
    }

    private void executeRequest(final int method,
                                final String url,
                                final Map<String, String> params,
                                final Map<String, String> headers,
                                final BodyType bodyType,
                                final int count,
                                int timeout,
                                final Response.Listener<String> successListener,
                                final Response.ErrorListener errorListener) {
        // Starts from the shared headers and lets the caller's entries override any keys they
        // share. For example, a caller-supplied User-Agent replaces the default one.
        final Map<String, String> finalHeaders = new HashMap<>(commonHeaders);
        if (headers != null) {
            finalHeaders.putAll(headers);
        }
        // For example, a timeout of 0 gives 30000 with the default settings. The chosen value is
        // passed on to retries, so a later setTimeout does not change a request already in flight.
        final int actualTimeout = timeout > 0 ? timeout : timeoutMs;

        StringRequest request = new StringRequest(method, url,
            successListener,
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Passes the merged headers and the resolved timeout along, so a retry
                    // rebuilds an identical request.
                    handleError(error, method, url, params, finalHeaders, bodyType, count, actualTimeout, successListener, errorListener);
                }
            }) {

            @Override
            protected Map<String, String> getParams() {
                // Volley's default getBody form-encodes whatever this returns, so only FORM bodies
                // come from here. GET calls pass null params.
                return bodyType == BodyType.FORM ? params : null;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                // With JSON and null params, this falls through to super, which gets null from
                // getParams and sends no body.
                if (bodyType == BodyType.JSON && params != null) {
                    JSONObject jsonObject = new JSONObject(params);
                    return jsonObject.toString().getBytes();
                }
                return super.getBody();
            }

            @Override
            public String getBodyContentType() {
                // FORM keeps Volley's default form-encoded content type.
                return bodyType == BodyType.JSON ? "application/json" : super.getBodyContentType();
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return finalHeaders;
            }
        };

        // Volley's own retries are disabled; retries are handled in handleError
        request.setRetryPolicy(new DefaultRetryPolicy(actualTimeout, 0, 1.0F));
        requestQueue.add(request);
    }

    private void handleError(VolleyError error,
                             final int method,
                             final String url,
                             final Map<String, String> params,
                             final Map<String, String> headers,
                             final BodyType bodyType,
                             final int remainingRetries,
                             final int timeoutMs,
                             final Response.Listener<String> successListener,
                             final Response.ErrorListener errorListener) {

        // count goes down by one on each retry, so count 2 allows the first attempt plus at most
        // two more, each delayed by retryIntervalMs. Errors that are not retryable go straight to
        // the caller even if retries remain.
        boolean shouldRetry = remainingRetries > 0 && isRetryableError(error);

        if (shouldRetry) {
            Log.d("IFNetworkManager", "Request failed, remaining retries: " + remainingRetries);
            // Volley delivers error callbacks on the main thread by default, so this Handler posts
            // the retry to that thread's looper.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Resubmits through executeRequest, which merges the already-merged headers
                    // with commonHeaders again. The values passed here win on any key they share.
                    executeRequest(method, url, params, headers, bodyType, remainingRetries - 1, timeoutMs, successListener, errorListener);
                }
            }, retryIntervalMs);
        } else {
            // The final error reaches the caller once, whether the retries ran out or the failure
            // was not retryable.
            errorListener.onErrorResponse(error);
        }
    }

    private boolean isRetryableError(VolleyError error) {
        // Connection-level failures and server errors are retried, but client errors are not. For
        // example, a 503 response is retried and a 404 is passed to the caller.
        return error instanceof TimeoutError ||
                error instanceof NoConnectionError ||
                error instanceof NetworkError ||
                (error.networkResponse != null && error.networkResponse.statusCode >= 500);
    }

    private String buildUrlWithParams(String baseUrl, Map<String, String> params) {
        // With no params, the URL is returned unchanged.
        if (params == null || params.isEmpty()) {
            return baseUrl;
        }

        StringBuilder urlBuilder = new StringBuilder(baseUrl);
        boolean isFirst = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (isFirst) {
                // The query always starts with '?', so baseUrl is expected to carry no query of
                // its own.
                urlBuilder.append("?");
                isFirst = false;
            } else {
                urlBuilder.append("&");
            }
            try {
                // Keys and values are form-encoded, in the map's iteration order. For example, {q:
                // "a b"} on "/s" yields "/s?q=a+b".
                urlBuilder.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append("=")
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // Every Java platform must support UTF-8, so this branch is not reached in
                // practice.
                e.printStackTrace();
            }
        }
        return urlBuilder.toString();
    }

    /**
     * Applies to requests started afterwards that pass no timeout of their own.
     */
    public void setTimeout(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    public void setRetryInterval(int retryIntervalMs) {
        this.retryIntervalMs = retryIntervalMs;
    }

    /**
     * Using an existing key replaces the earlier value, including the default User-Agent. The
     * change affects only requests built after this call.
     */
    public void addCommonHeader(String key, String value) {
        commonHeaders.put(key, value);
    }

    public enum BodyType {
        FORM, JSON
    }
}

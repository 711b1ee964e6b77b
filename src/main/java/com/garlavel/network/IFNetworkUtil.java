/*
 * Sends a form POST and turns the outcome into an IFRequestHandler call. Volley's success listener
 * parses the body with fastjson, and the error listener sorts the failure by kind. Each reply or
 * error therefore ends in exactly one handler call.
 */
package com.garlavel.network;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.garlavel.pay.IFPayManager;
import com.garlavel.pay.handler.IFRequestHandler;
import com.garlavel.pay.handler.IFResponseCode;

import java.util.HashMap;

/**
 * Form POST to the game server through IFNetworkManager, with the reply handed over as JSON.
 * The callers are the pay managers, so the request queue is opened with IFPayManager's Activity;
 * IFPayManager.initSdk must have run.
 */
public class IFNetworkUtil {

    private static final String TAG = "IFNetworkUtil";

    /**
     * A reply that parses to a JSON object goes to onRequestSuccess. Otherwise onRequestFailure
     * gets CODE_RESPONSE_TIMEOUT for a timeout, CODE_RESPONSE_FAIL for any other network or HTTP
     * error, and CODE_RESPONSE_UNKNOWN for a reply that is no JSON object.
     */
    public static void sendPostRequest(String url, HashMap<String, String> params, final IFRequestHandler handler) {
        Context context = IFPayManager.getInstance().getContext();
        IFNetworkManager.getInstance(context).post(url, params, null, IFNetworkManager.BodyType.FORM, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject jsonObject = null;
                try {
                    // A parse error is caught and a null result passes through, so both reach the
                    // check below as a null object and become CODE_RESPONSE_UNKNOWN with the raw
                    // reply in the message.
                    jsonObject = JSON.parseObject(response);
                } catch (Exception e) {
                    Log.e(TAG, "sendPostRequest: reply is no JSON: " + response);
                }
                if (jsonObject == null) {
                    handler.onRequestFailure(IFResponseCode.CODE_RESPONSE_UNKNOWN, "invalid response: " + response);
                } else {
                    handler.onRequestSuccess(jsonObject);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "sendPostRequest: " + error);
                // Timeouts are tested first so they keep their own code; every other error becomes
                // CODE_RESPONSE_FAIL.
                if (error instanceof TimeoutError) {
                    handler.onRequestFailure(IFResponseCode.CODE_RESPONSE_TIMEOUT, "timeout");
                } else if (error.networkResponse != null) {
                    // A server reply with an error status, e.g. 500, gives the message http 500.
                    // An error with no reply at all, such as no connection, falls to the branch
                    // below and carries the error's own text.
                    handler.onRequestFailure(IFResponseCode.CODE_RESPONSE_FAIL, "http " + error.networkResponse.statusCode);
                } else {
                    handler.onRequestFailure(IFResponseCode.CODE_RESPONSE_FAIL, String.valueOf(error));
                }
            }
        });
    }
}

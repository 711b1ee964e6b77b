/*
 * Fetches the current time from a single timer endpoint through the app-wide Volley queue and
 * hands it to a listener as one long value. Both methods send the same request and check the same
 * "suc" flag and "rd.ts" field. One turns ts into a yyyyMMddHHmmss number and the other passes it
 * through raw. Every failure path (a flag other than 1, a missing field, a JSON error, a network
 * error) reports 0, so callers cannot tell a failed request from a real value of 0.
 */
package com.garlavel.config;

import android.content.Context;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.garlavel.network.IFNetworkManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class IFTimeUtil {
    /**
     * Both fetch methods query this one endpoint, so changing it moves both.
     */
    private static final String garlavel_server_timer_url = "https://api.gamehub.example/timer/now";

    /**
     * Called once per request with the result, or with 0 when anything went wrong.
     */
    public interface IFTimeFetchListener {
        void onResponse(long ts);
    }

    /**
     * Reports the server time as the digits of yyyyMMddHHmmss in the device's default time zone,
     * not as epoch milliseconds. Requests go through the process-wide queue of IFNetworkManager.
     */
    public static void fetchGarlaVelServerTime(Context context, final IFTimeFetchListener listener) {
        RequestQueue requestQueue = IFNetworkManager.getInstance(context).getRequestQueue();
        // With a null body this constructor sends a GET, and the listeners below run when Volley
        // delivers the response or the error.
        JsonObjectRequest request = new JsonObjectRequest(garlavel_server_timer_url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A missing "suc" key throws a JSONException and lands in the catch
                            // below, so it also ends as 0.
                            if (response.getInt("suc") == 1) {
                                JSONObject rd = response.getJSONObject("rd");
                                long ts = rd.getLong("ts");
                                // ts is read as epoch milliseconds, which is how Date interprets
                                // its argument.
                                Date date = new Date(ts);
                                // A fresh formatter per response avoids sharing a
                                // SimpleDateFormat, which is not thread-safe, and it formats in
                                // the device's default time zone.
                                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                                String dateText = formatter.format(date);
                                // ASCII digits in any device locale. Stripping every non-digit
                                // turns the formatted text into one fixed-width number, so
                                // numeric order matches time order.
                                long time = Long.parseLong(dateText.replaceAll("[^\\d]+", ""));
                                if (listener != null) {
                                    listener.onResponse(time);
                                }
                            } else {
                                if (listener != null) {
                                    listener.onResponse(0);
                                }
                            }
                        } catch (JSONException e) {
                            // Malformed or incomplete JSON is logged and reported as 0 instead of
                            // leaving the listener uncalled.
                            e.printStackTrace();
                            if (listener != null) {
                                listener.onResponse(0);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Volley errors (timeouts, HTTP error codes, no connection) are all
                        // reported to the caller as 0.
                        Log.e("IFConfigManager", error.getMessage(), error);
                        if (listener != null) {
                            listener.onResponse(0);
                        }
                    }
                });

        // Returns at once; the listener fires later, after the queue runs the request.
        requestQueue.add(request);
    }

    /**
     * Passes the raw "ts" value through unchanged. Failures are reported as 0, the same as in
     * fetchGarlaVelServerTime.
     */
    public static void fetchGarlaVelServerTimeMillis(Context context, final IFTimeFetchListener listener) {
        RequestQueue requestQueue = IFNetworkManager.getInstance(context).getRequestQueue();
        JsonObjectRequest request = new JsonObjectRequest(garlavel_server_timer_url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getInt("suc") == 1) {
                                JSONObject rd = response.getJSONObject("rd");
                                // Unlike the formatted variant, the value is not converted, so
                                // callers get whatever unit the server sends.
                                long ts = rd.getLong("ts");
                                if (listener != null) {
                                    listener.onResponse(ts);
                                }
                            } else {
                                if (listener != null) {
                                    listener.onResponse(0);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (listener != null) {
                                listener.onResponse(0);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("IFConfigManager", error.getMessage(), error);
                        if (listener != null) {
                            listener.onResponse(0);
                        }
                    }
                });

        requestQueue.add(request);
    }
}

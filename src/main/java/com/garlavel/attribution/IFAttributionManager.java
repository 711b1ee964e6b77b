/*
 * Reports launch and purchase events to an attribution endpoint, but only when the pay channel is
 * "hms". sendEvent first asks for the OAID asynchronously. Its callback adds the app id, package,
 * version, OAID, channel and user id, then posts the map as JSON through IFNetworkManager.
 * Purchases are also kept in a JSON map keyed by order id and written to a file, so an unconfirmed
 * order survives restarts. A response with suc == 1 removes that order and resends one remaining
 * record, so the backlog drains one request at a time. getInstance must run first, because init
 * sets the context and loads the file.
 */
package com.garlavel.attribution;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.garlavel.IFOaidHandler;
import com.garlavel.IFUtil;
import com.garlavel.config.IFUserDefault;
import com.garlavel.network.IFNetworkManager;
import com.garlavel.pay.IFChannelPayManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class IFAttributionManager {
    protected static IFAttributionManager instance = null;
    private static final String IFAttributionRecordFileName = "IFAttributionRecordFileName.garlavel";
    private static String attributionReportURL = "https://ada.studio.example/v1/act";
    private String KEY_ATTRIBUTION_FIRST_LAUNCH_FLAG = "KEY_ATTRIBUTION_FIRST_LAUNCH_FLAG";
    private final String KEY_PRODUCT_ORDER_ID = "oid";
    private final String KEY_PRODUCT_PRICE = "tf";
    private final String KEY_PRODUCT_ID = "pc";
    private final String KEY_PRODUCT_NAME = "pn";
    private Context _context = null;
    protected JSONObject recordJsonObject = null;

    /**
     * Only the first caller's context is kept; later calls ignore their argument and return the
     * same instance.
     */
    public static synchronized IFAttributionManager getInstance(Context context) {
        if (instance == null)
        {
            instance = new IFAttributionManager();
            instance.init(context);

            Log.i("IFAttributionManager","initSdk--->");
        }

        return instance;
    }

    protected void init(Context context) {
        this._context = context;
        // An empty file, or content that fails to parse, starts an empty record map; an unparsable
        // file loses its old records the next time the map is written.
        String recordDataString = IFUtil.getInstance().readFileData(this._context, IFAttributionRecordFileName);
        if (recordDataString.length() > 0) {
            try {
                recordJsonObject = JSONObject.parseObject(recordDataString);
            } catch (Exception e) {
                recordJsonObject = new JSONObject();
            }
        } else {
            recordJsonObject = new JSONObject();
        }
    }

    /**
     * The first-launch flag defaults to true in IFUserDefault and is cleared before the send. A
     * first launch whose report is dropped (wrong channel, OAID failure, network error) is
     * therefore still reported as a later launch ("act" 2) next time.
     */
    public void sendLaunchEvent(){
        final HashMap<String,String> postParams = new HashMap<String, String>();
        boolean isfirstLaunch = IFUserDefault.getInstance(_context).getBooleanForKey(KEY_ATTRIBUTION_FIRST_LAUNCH_FLAG,true);
        if (isfirstLaunch) {
            postParams.put("act","1");
            IFUserDefault.getInstance(_context).setBooleanForKey(KEY_ATTRIBUTION_FIRST_LAUNCH_FLAG,false);
        } else {
            postParams.put("act","2");
        }

        sendEvent(postParams);
    }

    public void sendPurchaseEvent(String order, String price, String pid, String pname){

        final HashMap<String,String> postParams = new HashMap<String, String>();
        postParams.put("act","11");
        postParams.put(KEY_PRODUCT_ORDER_ID, order);
        postParams.put(KEY_PRODUCT_PRICE, price);
        postParams.put(KEY_PRODUCT_ID, pid);
        postParams.put(KEY_PRODUCT_NAME, pname);
        sendEvent(postParams);
    }

    /**
     * The same map is mutated inside the OAID callback, so the fields added there are also in the
     * map that the response handler reads back.
     */
    public void sendEvent(final HashMap<String,String> postParams) {
        if (!IFChannelPayManager.getInstance().getPayChannelNameString().equals("hms")) {
            return;
        }

        IFChannelPayManager.getInstance().getOAID(new IFOaidHandler() {
            @Override
            public void onResult(String oaid) {

                // The purchase is stored before posting. It is stored only once the OAID arrives,
                // so a purchase whose OAID lookup fails is neither sent nor kept for a later
                // resend. addRecord returns false for an order id that is already stored, so a
                // resent backlog entry is not duplicated.
                if (postParams.containsKey("act") && postParams.get("act").equals("11")) {
                    String oid = postParams.get(KEY_PRODUCT_ORDER_ID);
                    String tf = postParams.get(KEY_PRODUCT_PRICE);
                    String pc = postParams.get(KEY_PRODUCT_ID);
                    String pn = postParams.get(KEY_PRODUCT_NAME);
                    addRecord(oid, tf, pc, pn);
                }

                String channelAppID = IFChannelPayManager.getInstance().getChannelAppID();
                postParams.put("appid",channelAppID);

                String pkn = _context.getPackageName();
                postParams.put("pkn", pkn);

                String v = IFUtil.getInstance().getVersion(_context);
                postParams.put("v",v);

                postParams.put("oaid", oaid);

                String payChannel = IFChannelPayManager.getInstance().getPayChannelNameString();
                // Given the early return in sendEvent, the channel is sent as "hw" rather than
                // under its internal name.
                if (payChannel.equals("hms")) {
                    payChannel = "hw";
                }

                postParams.put("channel", payChannel);


                String userID = IFChannelPayManager.getInstance().getUserID();
                postParams.put("uid", userID);


                // Network errors are ignored, so a failed purchase stays in the record file until
                // a later purchase report succeeds and drains it.
                IFNetworkManager.getInstance(_context).post(attributionReportURL, postParams, null, IFNetworkManager.BodyType.JSON, 0, 0, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = JSONObject.parseObject(response);
                            if (json != null) {
                                int suc = json.getIntValue("suc");
                                if (suc == 1) {
                                    // Only a confirmed purchase clears its record; launch events
                                    // keep nothing on disk.
                                    if (postParams.containsKey("act") && postParams.get("act").equals("11")) {
                                        String order = postParams.get(KEY_PRODUCT_ORDER_ID);
                                        removeOrder(order);
                                        // 上报成功后继续补报下一条未完成的订单
                                        if (recordJsonObject.size() > 0) {
                                            Set<Map.Entry<String, Object>> entries = recordJsonObject.getInnerMap().entrySet();
                                            // The loop breaks after the first entry, so each
                                            // success resends one order. For example, with records
                                            // A, B and C pending, a success for A removes A and
                                            // resends the first remaining entry; that success
                                            // resends the last one; the last success leaves the
                                            // map empty and the chain stops.
                                            for (Map.Entry<String, Object> object : entries) {
                                                JSONObject payObject = (JSONObject) object.getValue();
                                                String oid = payObject.getString(KEY_PRODUCT_ORDER_ID);
                                                String tf = payObject.getString(KEY_PRODUCT_PRICE);
                                                String pc = payObject.getString(KEY_PRODUCT_ID);
                                                String pn = payObject.getString(KEY_PRODUCT_NAME);
                                                sendPurchaseEvent(oid, tf, pc, pn);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {

                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });


            }

            @Override
            public void onError(Exception e) {
                Log.e("IFAttributionManager", "onError:获取OAID失败取消上报");
            }
        });
    }

    /**
     * Keyed by order id; a duplicate returns false without touching the file. Otherwise the whole
     * map is written out again.
     */
    public boolean addRecord(String oid, String tf, String pc, String pn) {
        if (recordJsonObject.containsKey(oid)) {
            return false;
        } else {
            JSONObject payObject = new JSONObject();
            payObject.put(KEY_PRODUCT_ORDER_ID, oid);
            payObject.put(KEY_PRODUCT_PRICE, tf);
            payObject.put(KEY_PRODUCT_ID, pc);
            payObject.put(KEY_PRODUCT_NAME, pn);
            if (recordJsonObject != null) {
                recordJsonObject.put(oid, payObject);
            }
            syncLocalOrderRecord();
            return true;
        }
    }

    /**
     * An unknown order id returns false and leaves the file alone; otherwise the whole map is
     * rewritten without it.
     */
    public boolean removeOrder(String orderID) {
        if (!recordJsonObject.containsKey(orderID)) {
            return false;
        } else {
            recordJsonObject.remove(orderID);
            syncLocalOrderRecord();
            return true;
        }
    }

    /**
     * Serializes the whole map on each change instead of appending, so the file always mirrors the
     * in-memory records.
     */
    public void syncLocalOrderRecord() {
        String recordContent =  recordJsonObject.toString();
        IFUtil.getInstance().writeFileData(_context, IFAttributionRecordFileName, recordContent);
    }

}

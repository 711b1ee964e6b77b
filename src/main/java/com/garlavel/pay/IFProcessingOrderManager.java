/*
 * Keeps a persisted map from order id to its product id and creation time in seconds. The map is
 * loaded from a local file when getInstance first builds the manager, and it is written back in
 * full after every change. init takes its Activity from IFPayManager and parses the stored JSON,
 * falling back to an empty object when the content is empty or unparsable. addOrder and
 * removeOrder return false without writing when the id is a duplicate or unknown. clearExpireOrder
 * drops null entries and those at least a day old, then rewrites the file.
 */
package com.garlavel.pay;

import android.app.Activity;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.garlavel.IFUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class IFProcessingOrderManager {
	protected static IFProcessingOrderManager instance = null;
	
	private static final String IFProcessingOrderFileName = "IFProcessingOrderFileName.garlavel";
    /**
     * One day in seconds (86400), matched against differences of currentTimeMillis()/1000 rather
     * than raw milliseconds.
     */
    private static final long ONE_DAY_TIMESTAMP = 60 * 60 * 24;
    
    private final String KEY_PRODUCTID = "productId";
    private final String KEY_TIMESTAMP = "timestamp";

	private Activity context = null;
	protected JSONObject orderInfoJsonObject = null;

	public IFProcessingOrderManager() {
	}

	public synchronized static IFProcessingOrderManager getInstance() {
		if (instance == null) {
			instance = new IFProcessingOrderManager();
			instance.init();
			Log.i("ProcessingOrderManager", "initSdk--->");
		}
		return instance;
	}

	protected void init() {
		if (context == null) {
			context = IFPayManager.getInstance().getContext();
		}
		String content = IFUtil.getInstance().readFileData(context, IFProcessingOrderFileName);
		// Empty content skips parsing and starts from an empty map.
		if (content.length() > 0) {
			try {
				orderInfoJsonObject = JSONObject.parseObject(content);
			} catch (Exception e) {
				orderInfoJsonObject = new JSONObject();
			}
		} else {
			orderInfoJsonObject = new JSONObject();
		}
	}

	public boolean addOrder(String orderId, String productId) {
		// A duplicate id keeps its original product id and timestamp untouched.
		if (orderInfoJsonObject.containsKey(orderId)) {
			return false;
		}
		JSONObject orderInfo = new JSONObject();
		orderInfo.put(KEY_PRODUCTID, productId);
		// Stored in whole seconds, e.g. 5999 ms becomes 5.
		orderInfo.put(KEY_TIMESTAMP, System.currentTimeMillis() / 1000);
		if (orderInfoJsonObject != null) {
			orderInfoJsonObject.put(orderId, orderInfo);
		}
		syncLocalOrderRecord();
		return true;
	}

	public boolean removeOrder(String orderId) {
		if (!orderInfoJsonObject.containsKey(orderId)) {
			return false;
		}
		orderInfoJsonObject.remove(orderId);
		syncLocalOrderRecord();
		return true;
	}

	public void clearExpireOrder() {
		// Expired ids are collected first and removed after the loop so the entry set is not
		// modified while it is being iterated.
		ArrayList<String> removeList = new ArrayList<String>();

		for (Map.Entry<String, Object> entry : orderInfoJsonObject.entrySet()) {
			String orderId = entry.getKey();
			Object value = entry.getValue();
			if (value != null) {
				JSONObject orderInfo = (JSONObject) value;
				long timestamp = orderInfo.getLong(KEY_TIMESTAMP);
				// E.g. stored 1000, now 87400: the difference 86400 is at least one day, so the
				// order is expired.
				if (System.currentTimeMillis() / 1000 - timestamp >= ONE_DAY_TIMESTAMP) {
					removeList.add(orderId);
				}
			} else {
				removeList.add(orderId);
			}
		}
		for (String orderId : removeList) {
			orderInfoJsonObject.remove(orderId);
		}
		// Writes the file even when nothing was removed.
		syncLocalOrderRecord();
	}

	public boolean containsOrderId(String orderId) {
		return orderInfoJsonObject.containsKey(orderId);
	}

	public String getProductIdByOrderId(String orderId) {
		if (!orderInfoJsonObject.containsKey(orderId)) {
			// Unknown ids give an empty string rather than null.
			return "";
		}
		return orderInfoJsonObject.getJSONObject(orderId).getString(KEY_PRODUCTID);
	}

	public Set<String> getCachedOrderId() {
		return orderInfoJsonObject.keySet();
	}

	public void syncLocalOrderRecord() {
		// The whole map is serialized on every call, so one write reflects all changes so far.
		String content = orderInfoJsonObject.toString();
		IFUtil.getInstance().writeFileData(context, IFProcessingOrderFileName, content);
	}
}

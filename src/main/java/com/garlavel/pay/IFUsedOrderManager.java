/*
 * Keeps a list of order ids, persisted to a local file as one comma-joined string. The singleton
 * is built on the first getInstance, and init fetches the Activity from IFPayManager and rebuilds
 * the list by splitting the stored text. addOrder and removeOrder return false without writing for
 * a duplicate or unknown id; otherwise they rewrite the whole file.
 */
package com.garlavel.pay;

import android.app.Activity;
import android.util.Log;

import com.garlavel.IFUtil;

import java.util.ArrayList;

public class IFUsedOrderManager {
	protected static IFUsedOrderManager instance = null;

	protected ArrayList<String> orderList = null;
	private static String UnUsedOrderFileName = "UnUsedOrderFileName.garlavel";
	private Activity context = null;

	public synchronized static IFUsedOrderManager getInstance() {
		if (instance == null) {
			instance = new IFUsedOrderManager();
			Log.i("IFUsedOrderManager Log", "initSdk--->");
			instance.init();
		}
		return instance;
	}

	protected void init() {
		if (context == null) {
			context = IFPayManager.getInstance().getContext();
		}
		orderList = new ArrayList<String>();
		String content = IFUtil.getInstance().readFileData(context, UnUsedOrderFileName);
		// E.g. "a,b" yields [a, b]; an empty file yields one empty-string element, since splitting
		// "" returns a single "".
		String[] orders = content.split(",");
		for (String item : orders) {
			orderList.add(item);
		}
	}

	public boolean addOrder(String orderId) {
		if (orderList.contains(orderId)) {
			return false;
		}
		boolean isAdd = orderList.add(orderId);
		syncLocalOrderRecord();
		return isAdd;
	}

	public boolean removeOrder(String orderId) {
		if (!orderList.contains(orderId)) {
			return false;
		}
		boolean isRemove = orderList.remove(orderId);
		syncLocalOrderRecord();
		return isRemove;
	}

	public boolean containsOrderId(String orderId) {
		return orderList.contains(orderId);
	}

	public void syncLocalOrderRecord() {
		String content = "";
		// The comma goes only before the second and later items, e.g. [a, b] becomes "a,b", with
		// no leading or trailing comma.
		for (String item : orderList) {
			if (content.length() > 0) {
				content += ",";
			}
			content += item;
		}
		IFUtil.getInstance().writeFileData(context, UnUsedOrderFileName, content);
	}
}

/*
 * Keeps an in-memory list of order ids already delivered to the pay listener, so processPayResult
 * can drop a second notification for the same order. Adding a present id or removing an absent one
 * does nothing, and the list is empty after each process start.
 */
package com.garlavel.pay;

import android.util.Log;

import java.util.ArrayList;

/**
 * 内存中保存已经通知户游层的订单，处理可能因为网络延迟而出现的两次通知给户游层的时间
 * 该类维护一个订单，该订单记录支付结束时已经通知给户游层的订单号。
 */
public class IFPayRecordManager {
    protected static IFPayRecordManager instance;

    /**
     * Only getInstance is synchronized; access to this list is not.
     */
    protected  ArrayList<String> orderList = new ArrayList<>();

    public static synchronized IFPayRecordManager getInstance() {
        if (instance == null) {
            instance = new IFPayRecordManager();
            Log.i("IFPayRecordManager Log", "initSdk--->");
        }
        return instance;
    }


    public void addOrder(String orderNo) {
        if (orderList.contains(orderNo))
            return;

        orderList.add(orderNo);
    }

    public void removeOrder(String orderNo) {
        if (!orderList.contains(orderNo))
            return;

        orderList.remove(orderNo);
    }

    public boolean containsOrderId(String orderNo) {
        return orderList.contains(orderNo);
    }
}

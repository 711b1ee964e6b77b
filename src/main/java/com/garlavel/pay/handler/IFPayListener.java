/*
 * Callbacks for redemption-code outcomes and for purchase results, plus the real-name callbacks
 * inherited from IFRealNameListener.
 */
package com.garlavel.pay.handler;

public interface IFPayListener extends IFRealNameListener {	
    void onRedemptionSuccess(String redemptionCode, String itemInfo);
    void onRedemptionFailed(String redemptionCode, int errorCode);

    void onPayResult(int resultCode, final String productId, String orderId, boolean isRestore);
}

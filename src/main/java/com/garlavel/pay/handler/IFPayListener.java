package com.garlavel.pay.handler;

/**
 * The real-name callbacks are inherited, so implementers must handle those as well.
 */
public interface IFPayListener extends IFRealNameListener {	
    void onRedemptionSuccess(String redeemdCode, String productId);
    void onRedemptionFailed(String redeemdCode, int errorCode);

    void onPayResult(int orderStatusCode, final String RequestId, String productId, boolean isRestore);
}

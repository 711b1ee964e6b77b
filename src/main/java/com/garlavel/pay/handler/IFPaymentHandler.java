/*
 * Callbacks for each purchase stage: request generation, payment outcome, an already-owned item
 * and a finished channel check, plus the inherited real-name callbacks.
 */
package com.garlavel.pay.handler;

public interface IFPaymentHandler extends IFRealNameListener {
    void onPayRequestGenerateSuccess(String orderId, String productId);

    void onPayRequestGenerateFailure(String productId, String message);

    void onPaymentSuccess(String orderId, String productId);

    void onPaymentFailure(String orderId, String productId, String errorMessage);

    void onPaymentOwned();

    void onChannelCheckPayFinished();
}

/*
 * Receives the payment type chosen in a chooser, or notice that the choice was cancelled.
 */
package com.garlavel.pay.handler;

import com.garlavel.pay.IFPayType;

public interface IPayTypeListener {
    void onChoosed(IFPayType payType);

    void onChooseCanceled();
}

/*
 * Payment data generation outcome: the JSON payload, or an error message.
 */
package com.garlavel.pay.handler;

import com.alibaba.fastjson.JSONObject;

public interface IPayRequestGenerateHandler {

    public void onGenerateSuccess(JSONObject payData);

    public void onGenerateFailure(String errorMessage);
}

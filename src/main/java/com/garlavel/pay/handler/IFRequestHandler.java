/*
 * Request outcome: parsed JSON on success, or an error code and message.
 */
package com.garlavel.pay.handler;

import com.alibaba.fastjson.JSONObject;

public interface IFRequestHandler {
    void onRequestSuccess(JSONObject jsonObject);

    void onRequestFailure(int errorCode, String errorMessage);
}

/*
 * Outcome callback: a JSON object on success, or a failure message.
 */
package com.garlavel.pay.handler;

import com.alibaba.fastjson.JSONObject;

public interface INetSignHandler {
    void onSuccess(JSONObject jsonObject);

    void onFailure(String message);
}

/*
 * Copies the two values of the pay call's raw map into strings that are never null, so callers can
 * compare them directly; a null map or a missing key leaves "". The object does not change once
 * built.
 */
package com.garlavel.pay;

import java.util.Map;

/**
 * 支付宝支付结果
 * Reads the map PayTask.payV2 returns: "resultStatus" (9000 = paid) and "result" (the signed
 * reply the server verifies). A missing key reads as "".
 */
public class AliPayResult {
    private String resultStatus = "";
    private String result = "";

    public AliPayResult(Map<String, String> rawResult) {
        if (rawResult == null) {
            return;
        }
        resultStatus = valueOf(rawResult.get("resultStatus"));
        result = valueOf(rawResult.get("result"));
    }

    private static String valueOf(String value) {
        return value == null ? "" : value;
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}

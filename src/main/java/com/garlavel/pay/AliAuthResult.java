/*
 * Pulls resultStatus and result_code out of the raw auth map once, in the constructor. The getters
 * only read those fields, and a null map leaves both empty.
 */
package com.garlavel.pay;

import android.text.TextUtils;

import java.util.Map;

/**
 * 支付宝授权结果
 * Reads the map the auth call returns: "resultStatus" (9000 = done) and "result", a string of
 * key=value pairs joined by '&' (e.g. success="true"&result_code="200"&auth_code="..."), of which
 * result_code (200 = authorised) is kept. A missing value reads as "".
 */
public class AliAuthResult {
    private String resultStatus = "";
    private String resultCode = "";

    /**
     * @param removeBrackets strip the quotes around each value of the result string
     */
    public AliAuthResult(Map<String, String> rawResult, boolean removeBrackets) {
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus") == null ? "" : rawResult.get("resultStatus");
        String result = rawResult.get("result") == null ? "" : rawResult.get("result");

        // For success="true"&result_code="200" the pairs are success="true" and result_code="200".
        // The second has '=' at index 11, so resultCode becomes "200", or 200 with removeBrackets.
        // If the key appears twice, the last one wins.
        for (String pair : result.split("&")) {
            int index = pair.indexOf('=');
            if (index > 0 && TextUtils.equals(pair.substring(0, index), "result_code")) {
                resultCode = pair.substring(index + 1);
                if (removeBrackets) {
                    resultCode = removeQuotes(resultCode);
                }
            }
        }
    }

    private static String removeQuotes(String value) {
        // Needs at least two characters, so a lone quote is kept as it is.
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResultCode() {
        return resultCode;
    }
}

/**
 * Stand-in for the ad SDK (ad service, not served by any registry): why a splash ad request failed.
 */
package com.bytedance.sdk.openadsdk;

/**
 * Code and message can be read only through toString here, while the SDK's CSJAdError also offers
 * getCode and getMsg.
 */
public class CSJAdError {
    private final int code;
    private final String msg;

    CSJAdError(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    @Override
    public String toString() {
        return "CSJAdError{code=" + code + ", msg=" + msg + "}";
    }
}

/*
 * Names the payment routes, each carrying the lowercase string that getValue returns.
 */
package com.garlavel.pay;

public enum IFPayType {


    Channel("channel"),
    Alipay("alipay"),
    Wechat("wechat"),
    Alipay_Pcredit("alipay_pcredit");

    private String value;

    IFPayType(String v) {
        this.value = v;
    }

    public String getValue() {
        return this.value;
    }
}

package com.garlavel.pay;

/**
 * 支付结果
 */
public class IFPayCode {

    /**
     * 支付成功
     */
    public static final int CODE_PAY_SUCCESS = 10;

    /**
     * 支付失败
     */
    public static final int CODE_PAY_FAIL = 11;

    /**
     * 用户已拥有，不再支付。
     */
    public static final int CODE_PAY_OWEND = 12;

    /**
     * 用户取消
     */
    public static final int CODE_PAY_CANCEL = 13;

    /**
     * 支付结果未知
     */
    public static final int CODE_PAY_UNKNOWN = 14;


}

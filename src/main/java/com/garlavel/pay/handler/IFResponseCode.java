/*
 * Integer response result codes: success, timeout, failure and unknown, numbered one to four.
 */
package com.garlavel.pay.handler;

public class IFResponseCode {

	public static final int CODE_RESPONSE_SUCCESS = 1;
	public static final int CODE_RESPONSE_TIMEOUT = 2;
	public static final int CODE_RESPONSE_FAIL = 3;
	public static final int CODE_RESPONSE_UNKNOWN = 4;

}

/*
 * Reports a real-name lookup: a verified flag and level, or failure.
 */
package com.garlavel.pay.handler;

public interface IFRealNameListener {

	void onGetRealNameInfoSucceed(boolean isVerified, int authLevel);
	void onGetRealNameInfoFailed();

}

/** Stand-in for the account SDK (sign-in service, not served by any registry): result of a login by user id. */
package com.zenratra.auth.l;

public interface LoginCallBack {
    void onSuccess();

    void onFailed(int code, String msg);
}

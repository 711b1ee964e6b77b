/** Stand-in for the account SDK (sign-in service, not served by any registry): result of creating or binding a user. */
package com.zenratra.auth.l;

import com.zenratra.auth.m.YFAutoUser;

public interface AuthUserCallBack {
    void onSuccess(YFAutoUser user);

    void onFailed(int code, String msg);
}

/**
 * Stand-in for the account SDK (sign-in service, not served by any registry): a plain in-process account
 * list. Creating a user or logging in makes it the current user; an unknown user id fails. Results arrive
 * on the main looper.
 */
package com.zenratra.auth;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zenratra.auth.l.AuthUserCallBack;
import com.zenratra.auth.l.LoginCallBack;
import com.zenratra.auth.m.SType;
import com.zenratra.auth.m.YFAutoUser;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class YFAuthAgent {
    private static final int CODE_NO_DEVICE = 700;
    private static final int CODE_NO_USER = 701;
    private static final int CODE_NOT_SIGNED_IN = 702;

    private static final Map<String, YFAutoUser> users = new LinkedHashMap<>();
    // "类型:社交账号" -> userid
    private static final Map<String, String> socials = new HashMap<>();
    private static final String did = UUID.randomUUID().toString().replace("-", "");
    private static int lastId = 10000000;
    private static YFAutoUser current;

    public static synchronized String getYFDid() {
        return did;
    }

    public static synchronized YFAutoUser getYfCurrentUser() {
        return current;
    }

    public static synchronized void createUserid(String did, String region, final AuthUserCallBack callBack) {
        if (TextUtils.isEmpty(did)) {
            post(() -> callBack.onFailed(CODE_NO_DEVICE, "empty device id"));
            return;
        }
        final YFAutoUser user = new YFAutoUser(String.valueOf(++lastId), null, 0);
        users.put(user.getUserid(), user);
        current = user;
        post(() -> callBack.onSuccess(user));
    }

    public static synchronized void loginWithUserid(String userid, final LoginCallBack callBack) {
        YFAutoUser user = userid == null ? null : users.get(userid);
        if (user == null) {
            post(() -> callBack.onFailed(CODE_NO_USER, "user not found: " + userid));
            return;
        }
        current = user;
        post(callBack::onSuccess);
    }

    /**
     * Binds the social account, as the channel gives it, to the signed-in user; another user fails. A social
     * account already bound answers its own user instead, which becomes the current user. An empty account
     * names no one, so it is never looked up.
     */
    public static synchronized void registWithSocial(String did, String userid, int archiveId, String token,
                                                     SType type, String saccount, String region,
                                                     final AuthUserCallBack callBack) {
        if (current == null || !current.getUserid().equals(userid)) {
            post(() -> callBack.onFailed(CODE_NOT_SIGNED_IN, "not signed in: " + userid));
            return;
        }
        String key = type + ":" + saccount;
        String bound = TextUtils.isEmpty(saccount) ? null : socials.get(key);
        final YFAutoUser user;
        if (bound != null) {
            user = users.get(bound);
        } else {
            user = new YFAutoUser(userid, saccount, archiveId);
            users.put(userid, user);
            if (!TextUtils.isEmpty(saccount)) {
                socials.put(key, userid);
            }
        }
        current = user;
        post(() -> callBack.onSuccess(user));
    }

    public static synchronized void signOut() {
        current = null;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}

/**
 * Stand-in for the cloud save SDK (its server can't be had): local key/values and a "cloud" copy per user
 * id and archive id, both held in-process. Cloud work acts only for the user signed in with YFAuthAgent.
 * Sync answers 0 when both are the same or the cloud has nothing, 1 when local data differs from the
 * cloud, 2 when only the cloud has data. Results arrive on the main looper.
 */
package com.zenratra.storage;

import android.os.Handler;
import android.os.Looper;

import com.zenratra.auth.YFAuthAgent;
import com.zenratra.auth.m.YFAutoUser;
import com.zenratra.storage.m.GameStorage;

import java.util.HashMap;
import java.util.Map;

public class YFStorageAgent {
    private static final int CODE_NOT_SIGNED_IN = 702;
    private static final int CODE_NO_ARCHIVE = 734;

    private static final Map<String, String> local = new HashMap<>();
    // "userid#archive_id" -> 云端存档
    private static final Map<String, GameStorage> cloud = new HashMap<>();
    private static boolean cloudOpen = false;

    public static synchronized void set(String key, String value) {
        if (value == null) {
            local.remove(key);
        } else {
            local.put(key, value);
        }
    }

    public static synchronized String getStringValue(String key) {
        return local.get(key);
    }

    public static synchronized void openCloudArchive(boolean open) {
        cloudOpen = open;
    }

    /**
     * Keeps the local values; with the cloud archive open they are also uploaded for the signed-in user.
     */
    public static synchronized void save(final SaveCallBack callBack) {
        if (cloudOpen) {
            YFAutoUser user = YFAuthAgent.getYfCurrentUser();
            if (user == null) {
                post(() -> callBack.onSavedFailed(CODE_NOT_SIGNED_IN, "not signed in"));
                return;
            }
            cloud.put(key(user.getUserid(), user.getArchive_id()), new GameStorage(local));
        }
        post(callBack::onSavedSuccess);
    }

    // 用选定的存档替换本地数据并保存
    public static synchronized void setStorage(GameStorage storage, SaveCallBack callBack) {
        local.clear();
        local.putAll(storage.getValues());
        save(callBack);
    }

    public static synchronized void syncCompareStorage(SyncCallBack callBack) {
        YFAutoUser user = YFAuthAgent.getYfCurrentUser();
        if (user == null) {
            post(() -> callBack.onSyncFailed(CODE_NOT_SIGNED_IN, "not signed in"));
            return;
        }
        syncCompareStorage(user.getUserid(), user.getArchive_id(), callBack);
    }

    public static synchronized void syncCompareStorage(String userid, int archiveId, final SyncCallBack callBack) {
        if (!isSignedIn(userid)) {
            post(() -> callBack.onSyncFailed(CODE_NOT_SIGNED_IN, "not signed in: " + userid));
            return;
        }
        final GameStorage mine = new GameStorage(local);
        final GameStorage theirs = cloud.get(key(userid, archiveId));
        final int compare;
        if (theirs == null || theirs.getValues().equals(local)) {
            compare = 0;
        } else if (local.isEmpty()) {
            compare = 2;
        } else {
            compare = 1;
        }
        post(() -> callBack.onSyncSuccess(compare, mine, theirs));
    }

    public static synchronized void destroy(String userid, int archiveId, final DestroyStorageCallBack callBack) {
        if (!isSignedIn(userid)) {
            post(() -> callBack.onDestroyFailed(CODE_NOT_SIGNED_IN, "not signed in: " + userid));
            return;
        }
        if (cloud.remove(key(userid, archiveId)) == null) {
            post(() -> callBack.onDestroyFailed(CODE_NO_ARCHIVE, "archive not found"));
            return;
        }
        post(callBack::onDestroySuccess);
    }

    private static boolean isSignedIn(String userid) {
        YFAutoUser user = YFAuthAgent.getYfCurrentUser();
        return user != null && user.getUserid().equals(userid);
    }

    private static String key(String userid, int archiveId) {
        return userid + "#" + archiveId;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}

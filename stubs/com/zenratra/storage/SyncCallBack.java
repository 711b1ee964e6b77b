/** Stand-in for the cloud save SDK (its server can't be had): result of comparing local and cloud storage. */
package com.zenratra.storage;

import com.zenratra.storage.m.GameStorage;

public interface SyncCallBack {
    void onSyncSuccess(int compare, GameStorage local, GameStorage remote);

    void onSyncFailed(int code, String msg);
}

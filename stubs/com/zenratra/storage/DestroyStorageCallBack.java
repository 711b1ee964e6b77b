/** Stand-in for the cloud save SDK (its server can't be had): result of destroying a cloud archive. */
package com.zenratra.storage;

public interface DestroyStorageCallBack {
    void onDestroySuccess();

    void onDestroyFailed(int code, String msg);
}

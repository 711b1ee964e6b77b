/** Stand-in for the cloud save SDK (its server can't be had): result of a save. */
package com.zenratra.storage;

public interface SaveCallBack {
    void onSavedSuccess();

    void onSavedFailed(int code, String msg);
}

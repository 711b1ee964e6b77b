/*
 * Declares a pair of callbacks that report success or failure, with no data.
 */
package com.garlavel.lifecycle;

public interface IAlbumListener {
    void onSucceed();

    void onFailed();
}

/*
 * Reports how a remote config request ended, with an error text on failure.
 */
package com.garlavel.config;

/**
 * 远程配置回调：配置准备完成或获取失败。
 */
public interface IFRemoteConfigListener {
    void onResponse();

    void onError(String msg);
}

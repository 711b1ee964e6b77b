/**
 * Stand-in for the ad SDK (ad service, not served by any registry): the entry point. init takes the app's
 * id from the ad service and answers on the main looper: success for an id, a failure for an empty one.
 * Ad loaders answer every request with an error until an init has succeeded.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public final class TTAdSdk {
    private static final int ERROR_NO_APP_ID = 4001;

    public interface InitCallback {
        void success();

        void fail(int code, String msg);
    }

    private static boolean isInitSuccess = false;

    private TTAdSdk() {
    }

    public static void init(final String appId, final InitCallback callback) {
        isInitSuccess = !TextUtils.isEmpty(appId);
        final boolean success = isInitSuccess;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) {
                    return;
                }
                if (success) {
                    callback.success();
                } else {
                    callback.fail(ERROR_NO_APP_ID, "app id is empty");
                }
            }
        });
    }

    // 广告加载器，开屏广告的视图用 context 创建
    public static TTAdNative createAdNative(Context context) {
        return new TTAdNative(context);
    }

    static boolean isInitSuccess() {
        return isInitSuccess;
    }
}

/**
 * Stand-in for the ad SDK (ad service, not served by any registry): a rendered splash ad. Its view is a
 * plain label; once the app puts it on screen (attached to a window) the ad reports shown and, after its
 * countdown, closed, posted with a delay on the main looper. A tap on the view reports a click.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class CSJSplashAd {
    private static final long COUNTDOWN_MILLIS = 3000; // 倒计时 3 秒
    private static final int CLOSE_TYPE_COUNTDOWN_OVER = 1; // 本替身只会因倒计时结束而关闭

    public interface SplashAdListener {
        void onSplashAdShow(CSJSplashAd ad);

        void onSplashAdClick(CSJSplashAd ad);

        void onSplashAdClose(CSJSplashAd ad, int closeType);
    }

    private final TextView splashView;
    private SplashAdListener listener;
    private boolean isShown = false;

    CSJSplashAd(Context context) {
        // The splash view is a white full-screen label with fixed text, where the SDK's splash
        // view shows the ad's own creative.
        splashView = new TextView(context);
        splashView.setText("广告");
        splashView.setGravity(Gravity.CENTER);
        splashView.setBackgroundColor(Color.WHITE);
        splashView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        splashView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSplashAdClick(CSJSplashAd.this);
                }
            }
        });
        splashView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // 只展示一次，重新加入窗口不再计时
                if (isShown) {
                    return;
                }
                isShown = true;
                if (listener != null) {
                    listener.onSplashAdShow(CSJSplashAd.this);
                }
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onSplashAdClose(CSJSplashAd.this, CLOSE_TYPE_COUNTDOWN_OVER);
                        }
                    }
                }, COUNTDOWN_MILLIS);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }

    public View getSplashView() {
        return splashView;
    }

    public void setSplashAdListener(SplashAdListener listener) {
        this.listener = listener;
    }
}

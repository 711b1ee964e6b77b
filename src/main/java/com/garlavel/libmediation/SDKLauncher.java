/*
 * Connects the host activity's lifecycle to the SDK. onCreate keeps the activity and starts the
 * ads and GarlaVelSDK singletons, and most other callbacks go straight to
 * ActivityLifecycleManager. onResume reads the shared mResumeFLag to choose between reporting a
 * Weibo or QQ return, showing a resume interstitial, or doing nothing. A second after each resume,
 * the handler sets the flag back to RESUME_NORMAL. showExit relies on the activity stored by
 * onCreate.
 */
package com.garlavel.libmediation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.garlavel.dialog.IFExitListener;
import com.garlavel.lifecycle.ActivityLifecycleManager;
import com.garlavel.pay.IFPayManager;

public class SDKLauncher {

    /**
     * Set only by onCreate, so onCreate must run before showExit, whose exit callback finishes
     * this activity.
     */
    private static Activity mActivity;
    /**
     * Read by onResume to pick what to do on return, and put back to RESUME_NORMAL one second
     * after every resume.
     */
    public static int mResumeFLag = 0;
    private static final int RESUME_NORMAL = 0;
    static final int RESUME_MARKET = 1;//谷歌商店
    static final int RESUME_PURCHASE = 2;//支付
    static final int RESUME_WEIBO = 3;//微博
    static final int RESUME_QQ = 4;//qq
    private static final int RESUME_ADS = 5;//广告

    public static void onCreate(Activity activity) {
        mActivity = activity;
        // Ads are initialised before the SDK, with the same activity.
        AdsManager.instance().init(mActivity);
        GarlaVelSDK.instance().init(activity);
    }

    public static void onApplicationCreate(Context context) {
    }

    /**
     * Example: with the flag at RESUME_PURCHASE (2), none of the branches match, so nothing is
     * reported and no interstitial appears, and the delayed message clears the flag a second
     * later.
     */
    public static void onResume() {
        ActivityLifecycleManager.getInstance().onResume();
        if (mResumeFLag == RESUME_WEIBO) {
            GarlaVelSDK.instance().resusmeResult(RESUME_WEIBO);
        } else if (mResumeFLag == RESUME_QQ) {
            GarlaVelSDK.instance().resusmeResult(RESUME_QQ);
        } else if (!InAppBillingManager.instance().isNoAds && mResumeFLag == RESUME_NORMAL) {
            AdsManager.instance().showResumeInterstitialAds();
        }


        // reset the resume flag one second later
        handler.sendEmptyMessageDelayed(RESUME_MARKET, 1000);
    }


    /**
     * Any message delivered here resets the flag, and the message's what value is never examined.
     */
    private static Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            mResumeFLag = RESUME_NORMAL;
        }

    };

    public static void setDebug(boolean debug) {
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        ActivityLifecycleManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }


    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        ActivityLifecycleManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    public static void onNewIntent(Intent intent) {
        ActivityLifecycleManager.getInstance().onNewIntent(intent);
    }

    public static void onPause() {
        ActivityLifecycleManager.getInstance().onPause();
    }

    public static void onStart() {
        ActivityLifecycleManager.getInstance().onStart();
    }

    public static void onStop() {
        ActivityLifecycleManager.getInstance().onStop();
    }

    public static void onDestroy() {
        ActivityLifecycleManager.getInstance().onDestroy();
    }


    public static void showExit() {

        IFPayManager.getInstance().exitGame(new IFExitListener() {
            @Override
            public void onExit() {
                // Uses the activity saved by onCreate; the cancel branch leaves the game running.
                mActivity.finish();
            }

            @Override
            public void onCancel() {

            }
        });

    }

}

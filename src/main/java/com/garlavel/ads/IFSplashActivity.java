/*
 * Splash screen that holds back the game launch until privacy consent, permissions, remote config
 * and an optional splash ad are done. Accepting the privacy dialog registers this activity with
 * IFConfigManager and starts the config fetch. requestSplashAd acts only once both the permission
 * step and the config fetch have reported, then either launches the game or hands the splash to
 * IFAdsManager. Ad failure or close, a failed fetch, a closed ad switch or removed ads all end in
 * launchGameActivity, which unregisters, starts the game activity and finishes.
 */
package com.garlavel.ads;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.garlavel.ads.listener.IFSplashAdsListener;
import com.garlavel.ads.util.AdsChannel;
import com.garlavel.ads.view.IFSplashActivityBase;
import com.garlavel.config.IFConfigManager;
import com.garlavel.config.IFRemoteConfigListener;
import com.garlavel.privacy.IFPrivacyManager;
import com.garlavel.privacy.listener.IFPrivacyListener;

import java.lang.reflect.Method;

/**
 * 开屏页
 * 同意隐私协议后拉取远程配置，再请求开屏广告，结束后启动游戏Activity
 */
public class IFSplashActivity extends IFSplashActivityBase implements CommonSplashListener, IFRemoteConfigListener {

    private static final String TAG = "IFSplashActivity";
    protected IFSplashAdsListener listener;

    public boolean canJump = false; // 能否跳转到主页面
    public boolean clicked = false;
    public boolean isInitialized = false;
    private boolean mIsPermissionPrepared = false;
    private boolean mIsRemoteConfigFetchComplete = false;
    /**
     * True only when the config fetch succeeded; a failed fetch still opens the gate but skips
     * ads.
     */
    private boolean mIsRemoteConfigPrepared = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        mSplasContainer = this.findViewById(R.id.splash_container);

        IFPrivacyManager.getInstance(this).showLoginPrivacyDialog(new IFPrivacyListener() {
            @Override
            public void onAcceptPrivacy() {
                agreePrivacy();
                // Added before init so that a response cannot arrive before this activity is
                // registered.
                IFConfigManager.getInstance().addListener(IFSplashActivity.this);
                IFConfigManager.getInstance().init(IFSplashActivity.this.getApplicationContext());

                IFSplashActivity.this.onPrivacyAccepted();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Loads the payment manager class by name and calls its static agreedPrivacyPolicy(Activity);
     * if that class is absent, the exception is printed and the splash continues.
     */
    private void agreePrivacy() {
        try {
            Class<?> cls = Class.forName("com.garlavel.pay.IFPayManager");
            Method method = cls.getMethod("agreedPrivacyPolicy", Activity.class);
            method.invoke(null, IFSplashActivity.this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    //权限准备完成，请求开屏广告
    protected void permissionPrepared() {
        mIsPermissionPrepared = true;
        requestSplashAd();
    }

    @Override
    //权限请求失败 - 仍然展示开屏
    protected void requestPermissionFailed() {
        mIsPermissionPrepared = true;
        requestSplashAd();
    }

    //请求启动页广告
    private void requestSplashAd(){
        // 权限管理和远程广告开关配置下发均完成后才开始请求开屏广告
        if(mIsPermissionPrepared && mIsRemoteConfigFetchComplete){
            // Reached only after both flags are set, by whichever of the permission or config
            // callbacks arrives second; the first to arrive returns without acting.
            final boolean isMainADSwitchOpen = IFConfigManager.getInstance().isAdSwitchOpen();
            // A failed fetch leaves mIsRemoteConfigPrepared false, so the ad switch is ignored and
            // the game starts without an ad.
            if(!mIsRemoteConfigPrepared || !isMainADSwitchOpen){
                launchGameActivity();
            }else{
                // 免广后，不再显示广告
                if (IFAdsManager.getInstance().isAdsRemoved()) {
                    launchGameActivity();
                }else {
                    // 注册广告SDK的回调监听（点击、关闭）
                    IFAdsManager.getInstance().setCommonSplashListener(this);
                    IFAdsManager.getInstance().initIFSplashAds(this);
                }
            }
        }
    }

    // 启动游戏Activity
    private void launchGameActivity(){
        IFConfigManager.getInstance().removeListener(this);

        // The game activity is found through an implicit action built from the package name, so
        // the game must declare an intent filter with exactly that action.
        Intent intent = new Intent(this.getPackageName() + ".game_activity");
        // A notification tap opens this launcher: its extras (groupName) go on to the game.
        intent.putExtras(getIntent());
        // After finish() isFinishing() is true, so later calls from ad callbacks or onResume do
        // nothing; finish also runs when no activity matched.
        if (!this.isFinishing()) {
            try {
                ComponentName componentName = intent.resolveActivity(getApplication().getPackageManager());
                if (componentName == null) {
                    Log.d(TAG, "launchGameActivity: gameActivity 匹配失败,请设置游戏的主Activity ACTION为 packageName + .game_activity");
                } else {
                    startActivity(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            this.finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The config manager outlives this activity: it must not call back into it.
        IFConfigManager.getInstance().removeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        canJump = false;
    }

    /**
     * onPause clears canJump before every later resume, so a resume after a pause launches the
     * game only when clicked is set, as on return from an ad's landing page; the first resume only
     * sets canJump.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (this.canJump || this.clicked) {
            launchGameActivity();
        }

        this.canJump = true;
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {//忽略方向设置
        return;
    }

    @Override
    public boolean onKeyDown(int code, KeyEvent event) {

        if ((code == KeyEvent.KEYCODE_BACK) || (code == KeyEvent.KEYCODE_HOME)) {

            return true;

        } else {
            return super.onKeyDown(code, event);

        }
    }

    @Override
    public void onSplashFailed(AdsChannel type) {
        launchGameActivity();
    }

    @Override
    public void onSplashClosed() {
        launchGameActivity();
    }

    @Override
    public void onSplashClicked() {
        clicked = true;
    }

    // 远程配置下发完成
    @Override
    public void onResponse() {
        mIsRemoteConfigFetchComplete = true;
        mIsRemoteConfigPrepared = true;
        requestSplashAd();
    }

    // 远程配置下发失败
    @Override
    public void onError(String msg) {
        // Marks the fetch done but not prepared, so the gate opens and the game launches without
        // an ad.
        mIsRemoteConfigFetchComplete = true;
        requestSplashAd();
    }
}

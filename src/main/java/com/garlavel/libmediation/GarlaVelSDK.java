/*
 * Acts as the single entry point the game calls for analytics, account storage, billing, update
 * checks, social links, email, vibration and time queries, and hands most of the work to other
 * managers. init must run before the methods that use mActivity, because they rely on the activity
 * it stores. Results that arrive later, such as the server time and album saves, are sent back
 * through Android2Unity.callUnity3D under a handler name rather than returned. followWeibo and
 * joinQQGroup store a launch time in intentTimeFlag and set SDKLauncher.mResumeFLag, and
 * resusmeResult checks the current time against that stored time.
 */
package com.garlavel.libmediation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.widget.Toast;

import com.garlavel.IFBaseUtil;
import com.garlavel.IFUtil;
import com.garlavel.album.IFAlbumManager;
import com.garlavel.config.IFConfigManager;
import com.garlavel.config.IFForceUpdateManager;
import com.garlavel.config.IFTimeUtil;
import com.garlavel.dialog.IFExitListener;
import com.garlavel.libmediation.analytics.IFAnalytics;
import com.garlavel.libmediation.bridge.Android2Unity;
import com.garlavel.lifecycle.IAlbumListener;
import com.garlavel.pay.IFChannelPayManager;
import com.garlavel.pay.IFPayManager;

public class GarlaVelSDK {
    private Activity mActivity;
    private static String FACEBOOK_PAGE_ID = "100000000000000";
    private static String FACEBOOK_URL = "https://www.facebook.com/100000000000000";
    private static String KEY_WEIBO_UID = "weibo_user_id";
    private static String KEY_QQ_GROUP = "qq_group_key";

    /**
     * Epoch seconds of the last Weibo or QQ launch attempt. followWeibo and joinQQGroup set it
     * just before startActivity, so it is updated even when that launch throws and the toast is
     * shown.
     */
    private long intentTimeFlag = 0L;

    private static GarlaVelSDK mSigleInstance;

    private GarlaVelSDK() {
    }

    /**
     * Double-checked lazy creation. The outer null check avoids taking the lock once the instance
     * exists, and the inner check under the class lock stops two threads that both saw null from
     * each creating an instance.
     */
    public static GarlaVelSDK instance() {
        if (mSigleInstance == null) {
            synchronized (GarlaVelSDK.class) {
                if (mSigleInstance == null) {
                    mSigleInstance = new GarlaVelSDK();
                }
            }
        }
        return mSigleInstance;
    }

    /**
     * Stores the activity used for intents, manifest metadata, toasts and system services, and
     * starts the analytics session with it.
     */
    public void init(Activity activity) {
        mActivity = activity;
        IFAnalytics.getInstance().startSession(mActivity);
    }

    public void sendEvent(String name) {
        IFAnalytics.getInstance().sendEvent(name, null);
    }

    public void gotoUpdate(){
        IFChannelPayManager.getInstance().gotoUpdate();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onPause() {

    }

    public void oResume() {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    /**
     * RESUME_MARKET marks a return from the market. Unlike the Weibo and QQ paths, this does not
     * update intentTimeFlag.
     */
    public void intentToMarket() {
        IFBaseUtil.goToAppMarket(mActivity);
        SDKLauncher.mResumeFLag = SDKLauncher.RESUME_MARKET;
    }


    /**
     * Reports only when at least 5 seconds have passed since the last Weibo or QQ launch. With
     * launch time 1000, a call at 1003 sends nothing and a call at 1005 sends. intentTimeFlag
     * starts at 0, so the first call always passes. RESUME_WEIBO maps to "weibo", RESUME_QQ to
     * "qq", and any other flag to "".
     */
    public void resusmeResult(int flag) {
        String type = "";
        // Uses epoch seconds, the same unit as intentTimeFlag, so the difference is compared
        // directly against 5.
        long ts = System.currentTimeMillis() / 1000L;
        if (ts - intentTimeFlag >= 5L) {
            switch (flag) {
                case SDKLauncher.RESUME_WEIBO:
                    type = "weibo";
                    break;
                case SDKLauncher.RESUME_QQ:
                    type = "qq";
                    break;
            }
            // Once the time check passes, the handler is called for every flag, and the type
            // string is sent even when it is empty.
            Android2Unity.instance().callUnity3D("HandleResumeFromMarket", type);
        }
    }

    public void getServerTime(){

        IFTimeUtil.fetchGarlaVelServerTime(mActivity, new IFTimeUtil.IFTimeFetchListener() {
            @Override
            public void onResponse(long time) {
                // A time of 0 counts as a failed fetch, and nothing is forwarded to the game.
                if (time == 0L)
                    return;
                Android2Unity.instance().callUnity3D("HandleTimeResult",
                        String.valueOf(time));
            }
        });
    }

    public String getChannelName() {
        // Reads the channel name from the manifest meta-data entry under the key shown.
        return IFUtil.getInstance().getMetaData(mActivity, "UMENG_CHANNEL");
    }

    public String getVersionName(){
        return IFUtil.getInstance().getVersion(mActivity);
    }

    public String getFBNickName() {
        return "";
    }

    public void showWebsite(String path) {
        // Opens the page inside the app's own PrivacyActivy and passes the address as the "url"
        // extra instead of handing it to an outside browser.
        Intent intent = new Intent(mActivity, PrivacyActivy.class);
        intent.putExtra("url", path);
        mActivity.startActivity(intent);
    }

    public void setData(String key,String value){
        IFAccountManager.getInstance().setData(key, value);
    }

    public String getData(String key){
        return IFAccountManager.getInstance().getData(key);
    }

    /**
     * Does the same thing as saveData. Both end in IFAccountManager.commitData, whose result
     * reaches the game as HandleSaveSuccess or HandleSaveFailed.
     */
    public void commitdata(){
        IFAccountManager.getInstance().commitData();
    }

    public void adjustTrack(String args){}

    public String getRemoteData(String key){
        return IFAccountManager.getInstance().getRemoteData(key);
    }

    public void setStorage(int index){
        IFAccountManager.getInstance().setStorage(index);
    }

    public void login(){
        IFAccountManager.getInstance().loginAccount();
    }

    public void logoutChannelAccount(){
        IFAccountManager.getInstance().logout();
    }

    public boolean isSocialAccount(){
        return IFAccountManager.getInstance().isSocialAccount();
    }

    public void bindChannelAccount(){
        IFAccountManager.getInstance().bindChannelAccount();
    }


    public void openCloudArchive() {
        IFAccountManager.getInstance().openCloudArchive();
    }

    public void saveData(){
        IFAccountManager.getInstance().commitData();
    }

    public void verifyCDKey(String cardNumber){
        InAppBillingManager.instance().verifyCDKey(cardNumber);
    }

    public boolean isForceUpdateVersion(){
        return IFForceUpdateManager.getInstance().isForceUpdateVersion();
    }

    public boolean hasNewVersion(){
        // Inverts applicationIsLatestVersion, so true means a newer version exists.
        return !IFForceUpdateManager.getInstance().applicationIsLatestVersion();
    }

    public String getUpdateDescription(){
        return IFForceUpdateManager.getInstance().getUpdateMessage();
    }

    public String getAppName(){
        return "";
    }

    /**
     * Masks each byte with 0xFF so negative bytes map to 0–255, then left-pads single hex digits
     * with a zero. For example, bytes 0x0A and 0xFF (-1) give "0aff".
     */
    private String byte2hex(byte[] b) {
        String hs = "";
        int i = 0;
        for (; i < b.length; i++) {
            String stmp = Integer.toHexString(b[i] & 0xFF);
            if (stmp.length() == 1) {
                hs = hs + "0" + stmp;
            } else {
                hs = hs + stmp;
            }
        }
        return hs;
    }

    public String getYiFanBid() {
        return IFAccountManager.getInstance().getYiFanBid();
    }

    public String getArchiveId() {
        return IFAccountManager.getInstance().getArchiveId();
    }

    public String getDeviceUniqueNumber() {
        return "";
    }

    public String getChannelUserId(){
        return IFPayManager.getInstance().getChannelUserID();
    }

    public void sendEmail(){
        Uri uri = Uri.parse("mailto:" + "support@studio.example");
        Intent it = new Intent(Intent.ACTION_SENDTO, uri);
        // The subject is the app name followed by the channel and version in parentheses. For
        // example, name "X", channel "c" and version "1.0" give "X(c-v1.0)".
        StringBuilder builder = new StringBuilder(getAppName());
        builder.append('(')
                .append(IFAnalytics.getInstance().getChannel())
                .append("-v")
                .append(getVersionName())
                .append(')');
        it.putExtra(Intent.EXTRA_SUBJECT, builder.toString());
        // resolveActivity returns null when no installed app handles mailto. In that case the
        // toast is shown instead of calling startActivity, which would throw
        // ActivityNotFoundException.
        if (it.resolveActivity(mActivity.getPackageManager()) != null) {
            mActivity.startActivity(Intent.createChooser(it, ""));
        } else {
            // Toast needs a thread with a Looper, and the calling thread is not assumed to be the
            // UI thread, so the toast is posted through runOnUiThread.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mActivity, "检测到您未安装邮件App，请安装后再试！", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    private String getFacebookPageURL() {
        return FACEBOOK_URL;
    }

    public void intentToFacebookMainPage() {
        // Opens the fixed page address with ACTION_VIEW. Unlike followWeibo and joinQQGroup, this
        // call sits in no try/catch, so any exception from startActivity reaches the caller.
        Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
        String facebookUrl = getFacebookPageURL();
        facebookIntent.setData(Uri.parse(facebookUrl));
        mActivity.startActivity(facebookIntent);
    }

    public void followWeibo() {
        // Reads the Weibo user id from manifest meta-data under KEY_WEIBO_UID and puts it into the
        // app's custom-scheme profile link.
        String weiboUid = IFUtil.getInstance().getMetaData(mActivity,
                KEY_WEIBO_UID);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("sinaweibo://userinfo?uid=" + weiboUid));
        try {
            intentTimeFlag = System.currentTimeMillis() / 1000L;
            mActivity.startActivity(intent);
            // This line is reached only when startActivity did not throw, so the resume flag is
            // set only for a launch that went through.
            SDKLauncher.mResumeFLag = SDKLauncher.RESUME_WEIBO;
        } catch (Exception e) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mActivity, "您未安装微博或安装的版本过低!", Toast.LENGTH_SHORT)
                            .show();
                }
            });
        }
    }


    public void joinQQGroup() {
        String key = IFUtil.getInstance().getMetaData(mActivity, KEY_QQ_GROUP);
        Intent intent = new Intent();
        // The group key is appended as the last parameter of a web address that is already
        // URL-encoded inside the custom scheme, and the key itself is appended without encoding.
        intent.setData(Uri
                .parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26jump_from%3Dwebapi%26k%3D"
                        + key));
        try {
            intentTimeFlag = System.currentTimeMillis() / 1000L;
            mActivity.startActivity(intent);
            // This line is reached only after a launch that did not throw, which matches
            // followWeibo.
            SDKLauncher.mResumeFLag = SDKLauncher.RESUME_QQ;
        } catch (Exception e) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mActivity, "您未安装QQ或安装的版本过低!", Toast.LENGTH_SHORT)
                            .show();
                }
            });
        }
    }

    public boolean getSocialPageState(){
        return IFConfigManager.getInstance().getSwitchState("key_social_page");
    }

    public boolean getSwitchState(String key) {
        return IFConfigManager.getInstance().getSwitchState(key);
    }

    public boolean showRatting(){
        return getSwitchState("show_rating");
    }

    public boolean checkChannelLoginStatus(){
        return IFPayManager.getInstance().checkUserLoginStatus(true);
    }

    public void showExit(){
        // Only onExit finishes the activity. onCancel leaves the game running.
        IFPayManager.getInstance().exitGame(new IFExitListener() {
            @Override
            public void onCancel() {}
            @Override
            public void onExit() {
                mActivity.finish();
            }
        });
    }

    public void saveToAlbum(String path){
        // Reports the outcome to the game as "true" or "false" through HandleSaveToAlbumResult.
        IFAlbumManager.getInstance(mActivity).saveToAlbum(path, new IAlbumListener() {
            @Override
            public void onSucceed() {
                Android2Unity.instance().callUnity3D("HandleSaveToAlbumResult", "true");
            }

            @Override
            public void onFailed() {
                Android2Unity.instance().callUnity3D("HandleSaveToAlbumResult", "false");
            }
        });
    }

    /**
     * Below API 26 this does nothing, and so does any other type. Types 1, 2 and 3 give 50, 70 and
     * 100 ms one-shots at amplitude 100 on the 1–255 scale.
     */
    public void triggerVibrator(int type) {
        Vibrator vibrator = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
        if (!vibrator.hasVibrator()) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            long vibrationTime = 0;
            switch (type) {
                case 1:
                    vibrationTime = 50;
                    break;
                case 2:
                    vibrationTime = 70;
                    break;
                case 3:
                    vibrationTime = 100;
                    break;
                default:
                    return;
            }
            vibrator.vibrate(VibrationEffect.createOneShot(vibrationTime, 100));
        }
    }

    /**
     * Uses the same checks as triggerVibrator. It returns true only when the hardware is present
     * and the API level is 26 or higher, because below that triggerVibrator does nothing.
     */
    public boolean isVibrationSupported() {
        Vibrator vibrator = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator.hasVibrator()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return true;
            }
        }
        return false;
    }

    public long getSystemRuntimeSecond() {
        // elapsedRealtime counts milliseconds since boot, including deep sleep. Dividing by 1000.0
        // and casting truncates, so 12999 ms gives 12.
        return (long) (SystemClock.elapsedRealtime() / 1000.0);
    }
}

/*
 * Extends the Unity player activity so that each lifecycle event, activity result and permission
 * result is handed on to SDKLauncher after the Unity base class handles it. On creation it also
 * starts the notch-info SDK and has the privilege manager check the launching intent. Unity
 * scripts can set which game object receives messages sent back to Unity. The back key opens
 * SDKLauncher's exit prompt instead of running the default back handling.
 */
package com.dalronix.food.restaurant.diary.cook.games;

import android.content.Intent;
import android.os.Bundle;

import com.garlavel.IFPrivilegeManager;
import com.garlavel.device.IFNotchInfoManager;
import com.garlavel.libmediation.SDKLauncher;
import com.garlavel.libmediation.bridge.Android2Unity;

public class UnityPlayerActivity extends com.unity3d.player.UnityPlayerActivity {
    private final String TAG = "UnityPlayerActivity";
    private long downloadedBytes;
    private long totalBytes;
    private StringBuffer stringBuffer;
    private boolean waitForWifiConfirmationShown = false;
    private boolean isDownloading = false;

    //提供给unity的通信方法
    public void SetU3DGameObjectName(String name) {
        // Called from Unity scripts; the name is kept on the shared Android2Unity instance for
        // later messages back to Unity.
        Android2Unity.instance().setmU3DObjectName(name);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so the Unity player activity is set up before the SDKs start.
        SDKLauncher.onCreate(this);
        IFNotchInfoManager.initSdk(this);
        IFPrivilegeManager.getInstance().checkStartIntent(UnityPlayerActivity.this.getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SDKLauncher.onNewIntent(intent);
        IFPrivilegeManager.getInstance().checkStartIntent(UnityPlayerActivity.this.getIntent());
    }

    protected void onPause() {
        super.onPause();
        SDKLauncher.onPause();
    }

    protected void onResume() {
        super.onResume();
        SDKLauncher.onResume();
    }

    protected void onStart() {
        super.onStart();
        SDKLauncher.onStart();
        // Reports window focus as gained on every start, whether or not the window has focus yet.
        onWindowFocusChanged(true);
    }

    protected void onStop() {
        super.onStop();
        SDKLauncher.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SDKLauncher.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SDKLauncher.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    protected void onDestroy() {
        super.onDestroy();
        // 让渠道 SDK 做 Activity 的 destroy 回调
        SDKLauncher.onDestroy();
    }


    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so the activity only closes if the exit prompt
        // closes it.
        runOnUiThread(() -> {
            SDKLauncher.showExit();
        });

    }
}

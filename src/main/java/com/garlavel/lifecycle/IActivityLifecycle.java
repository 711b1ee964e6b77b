package com.garlavel.lifecycle;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

/**
 * Activity生命周期回调接口
 */
public interface IActivityLifecycle {

    /**
     * 触发方法
     *
     * @param activity Activity对象
     */
    void onCreate(Activity activity);

    /**
     * 触发方法
     */
    void onStart();

    /**
     * 触发方法
     */
    void onRestart();

    /**
     * 触发方法
     */
    void onResume();

    /**
     * 触发方法
     */
    void onPause();

    /**
     * 触发方法
     */
    void onStop();

    /**
     * 触发方法
     */
    void onDestroy();

    /**
     * 触发方法
     *
     * @return 拦截返回事件标志，如果某个接口返回true，接下来的接口将不被调用
     */
    boolean onBackPressed();

    /**
     * 触发方法
     *
     * @param requestCode 请求代码
     * @param resultCode  结果代码
     * @param data        数据对象
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * 触发方法
     *
     * @param intent Intent对象
     */
    void onNewIntent(Intent intent);

    /**
     * 触发方法
     *
     * @param newConfig 新的配置
     */
    void onConfigurationChanged(Configuration newConfig);

    /**
     * 触发方法
     *
     * @param requestCode  请求代码
     * @param permissions  权限
     * @param grantResults 结果
     */
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}

/*
 * Keeps one process-wide list of lifecycle listeners and passes each Activity callback on to them
 * in registration order. The host calls the matching method here from its own Activity callback.
 * Each call loops over the list and forwards the same arguments to every listener. Registration
 * ignores an object that is already present, so no listener hears an event twice. Back-press
 * dispatch is the only one that can stop early and report a result.
 */
package com.garlavel.lifecycle;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity生命周期监听器管理类
 */
public class ActivityLifecycleManager {

    /**
     * Created lazily by getInstance and kept for the whole process, so registered listeners stay
     * reachable until they are removed.
     */
    private static ActivityLifecycleManager instance;
    /**
     * Registration order is dispatch order. The list holds IActivityLifecycle, so every
     * ActivityLifecycleAdapter passed in must be one.
     */
    private List<IActivityLifecycle> _adapters;

    private ActivityLifecycleManager() {
        _adapters = new ArrayList<>(1);
    }

    /**
     * 获取单例
     *
     * @return 单例
     */
    public static ActivityLifecycleManager getInstance() {
        // The outer null check skips the lock once the instance exists. The inner check, under the
        // class lock, stops two threads that both saw null from each building an instance.
        if (instance == null) {
            synchronized (ActivityLifecycleManager.class) {
                if (instance == null) {
                    instance = new ActivityLifecycleManager();
                }
            }
        }

        return instance;
    }

    /**
     * 添加对象到生命周期观察者列表
     *
     * @param adapter 要观察声明周期的对象
     */
    public void addActivityLifecycleListener(ActivityLifecycleAdapter adapter) {
        // contains uses equals, so adding the same listener again leaves the list unchanged. For
        // example, running init twice on IFLocalNotificationManager still leaves one entry.
        if (!_adapters.contains(adapter)) {
            _adapters.add(adapter);
        }
    }

    /**
     * 从生命周期观察者列表删除的对象
     *
     * @param adapter 要移除对象
     */
    public void removeActivityLifecycleListener(ActivityLifecycleAdapter adapter) {
        // A null argument is ignored. Removing an object that is not in the list changes nothing,
        // because ArrayList.remove just returns false.
        if (adapter != null) {
            _adapters.remove(adapter);
        }
    }

    /**
     * Activity方法触发方法
     *
     * @param activity Activity对象
     */
    public void onCreate(Activity activity) {
        // Listeners must not register or unregister from inside a callback, because this for-each
        // walks the live ArrayList and its iterator would throw ConcurrentModificationException.
        for (IActivityLifecycle lifecycle : _adapters) {
            lifecycle.onCreate(activity);
        }
    }

    /**
     * Activity方法触发方法
     */
    public void onStart() {
        for (IActivityLifecycle lifecycle : _adapters) {
            lifecycle.onStart();
        }
    }

    /**
     * Activity方法触发方法
     */
    public void onRestart() {
        for (IActivityLifecycle lifecycle : _adapters) {
            lifecycle.onRestart();
        }
    }

    /**
     * Activity方法触发方法
     */
    public void onResume() {
        for (IActivityLifecycle lifecycle : _adapters) {
            lifecycle.onResume();
        }
    }

    /**
     * Activity方法触发方法
     */
    public void onPause() {
        for (IActivityLifecycle lifecycle : _adapters) {
            lifecycle.onPause();
        }
    }

    /**
     * Activity方法触发方法
     */
    public void onStop() {
        for (IActivityLifecycle lifecycle : _adapters) {
            lifecycle.onStop();
        }
    }

    /**
     * Activity方法触发方法
     */
    public void onDestroy() {
        for (IActivityLifecycle lifecycle : _adapters) {
            lifecycle.onDestroy();
        }
    }

    /**
     * Activity方法触发方法
     *
     * @return 拦截返回事件标志，如果某个接口返回true，接下来的接口将不被调用
     */
    public boolean onBackPressed() {
        // Listeners are asked in registration order, and the method returns true at the first one
        // that consumes the press. For example, if A returns false and B returns true, A and B
        // run, later listeners do not, and the result is true.
        for (IActivityLifecycle lifecycle : _adapters) {
            if (lifecycle.onBackPressed()) {
                return true;
            }
        }

        // No listener intercepted it, including when the list is empty.
        return false;
    }

    /**
     * Activity方法触发方法
     *
     * @param requestCode 请求代码
     * @param resultCode  结果代码
     * @param data        数据对象
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (IActivityLifecycle lifecycle : _adapters) {
            lifecycle.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Activity方法触发方法
     *
     * @param intent Intent对象
     */
    public void onNewIntent(Intent intent) {
        for (IActivityLifecycle lifecycle : _adapters) {
            lifecycle.onNewIntent(intent);
        }
    }

    /**
     * Activity方法触发方法
     *
     * @param newConfig 新的配置
     */
    public void onConfigurationChanged(Configuration newConfig) {
        for (IActivityLifecycle lifecycle : _adapters) {
            lifecycle.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Activity方法触发方法
     *
     * @param requestCode  请求代码
     * @param permissions  权限
     * @param grantResults 结果
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (IActivityLifecycle lifecycle : _adapters) {
            lifecycle.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

}

/*
 * Implements every IActivityLifecycle callback as a no-op, so a listener extends it and overrides
 * only what it needs; the game Activity test subclasses it this way to record the calls it gets.
 */
package com.garlavel.lifecycle;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

/**
 * IActivityLifecycle 的空实现，子类只需重写关心的回调
 */
public class ActivityLifecycleAdapter implements IActivityLifecycle {

    @Override
    public void onCreate(Activity activity) {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onRestart() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }

    /**
     * Does not consume the back key.
     */
    @Override
    public boolean onBackPressed() {
        // A listener built only on this adapter never stops the back key; the game test checks
        // that the lifecycle manager then returns false.
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}

/*
 * Base for splash-screen activities that owns the splash ad container and runs the runtime
 * permission step. A subclass calls onPrivacyAccepted once the user consents. The base then
 * gathers the dangerous manifest permissions still missing and either finishes at once or requests
 * them all together. The system answer comes back through onRequestPermissionsResult, which
 * reports to one of the two abstract hooks.
 */
package com.garlavel.ads.view;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 开屏页基类：持有开屏广告容器，同意隐私协议后申请 Manifest 中声明且尚未获得的危险权限
 */
public abstract class IFSplashActivityBase extends Activity {
    /**
     * Tags the permission request so that results of other requests made by this activity are
     * passed over.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 1024;

    /**
     * Null until a subclass sets it; ad code reaches it through getmSplasContainer.
     */
    protected FrameLayout mSplasContainer; // 开屏广告容器

    public FrameLayout getmSplasContainer() {
        return mSplasContainer;
    }

    //权限全部获得
    protected abstract void permissionPrepared();

    //权限请求失败
    protected abstract void requestPermissionFailed();

    // 同意隐私协议后申请权限，无需申请时直接完成
    public void onPrivacyAccepted() {
        List<String> lackedPermissions = getLackedDangerousPermissions();
        if (lackedPermissions.isEmpty()) {
            permissionPrepared();
            return;
        }

        // All missing permissions go out in a single request, so the outcome arrives in one
        // onRequestPermissionsResult call.
        requestPermissions(lackedPermissions.toArray(new String[0]), REQUEST_CODE_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CODE_PERMISSIONS) {
            return;
        }

        // An empty result means the request was interrupted, which counts as a failure.
        boolean allGranted = grantResults.length > 0;
        // One denial fails the whole step: for example, results of granted and denied end in
        // requestPermissionFailed.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
            }
        }

        if (allGranted) {
            permissionPrepared();
        } else {
            requestPermissionFailed();
        }
    }

    // Manifest 中声明的、属于危险级别且尚未授予的权限；6.0 以下安装时即已授予
    private List<String> getLackedDangerousPermissions() {
        List<String> lacked = new ArrayList<>();
        // Below API 23, permissions are granted at install time, so the list stays empty and
        // onPrivacyAccepted goes straight to permissionPrepared.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return lacked;
        }

        PackageManager packageManager = getPackageManager();
        String[] requested = null;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
            requested = packageInfo.requestedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // If the package info cannot be read, nothing is requested and the step succeeds instead
        // of failing.
        if (requested == null) {
            return lacked;
        }

        for (String permission : requested) {
            if (isDangerousPermission(packageManager, permission)
                    && checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                lacked.add(permission);
            }
        }
        return lacked;
    }

    private boolean isDangerousPermission(PackageManager packageManager, String permission) {
        try {
            PermissionInfo info = packageManager.getPermissionInfo(permission, 0);
            // Same value as getProtection() (API 28+), read in a way that works on older systems.
            return (info.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS;
        } catch (PackageManager.NameNotFoundException e) {
            // 系统未定义的权限不当作危险权限
            return false;
        }
    }
}

/*
 * Singleton helper for package, network and file queries against Android services. This app's
 * ApplicationInfo and PackageInfo are kept in static fields after the first lookup, and metadata
 * values plus this app's version code and name are cached on the instance, so later calls skip the
 * PackageManager. Lookups of other packages by name are not cached. Failures are caught and turned
 * into fallback values such as null, 0, false, a fixed message or an empty string.
 */
package com.garlavel;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

public class IFUtil {

    protected static IFUtil instance = null;

    /**
     * Lazily creates the single instance; synchronized so that concurrent first calls cannot build
     * two.
     */
    public synchronized static IFUtil getInstance() {
        if (instance == null) {
            instance =  new IFUtil();
        }
        return instance;
    }

    private static ApplicationInfo applicationInfo;
    private static PackageInfo packageInfo;
    private static NetworkInfo networkInfo;
    /**
     * Stores null for keys the manifest lacks, but a stored null does not short-circuit, so such
     * keys query applicationInfo again on every call.
     */
    protected Map<String, String> cachedMetadata = new HashMap<String, String>();

    /**
     * 0 means not yet read, so an app whose real version code is 0 is looked up again on every
     * call.
     */
    private int _cachedVersionCode = 0;
    private String _cachedVersion = "";

    /**
     * Converts the meta-data value with toString, so numeric or boolean entries come back as text,
     * e.g. an integer 123 gives "123"; returns null when the key is missing or the package lookup
     * fails.
     */
    public String getMetaData(Context context, String key) {
        String value = null;
        if (cachedMetadata.containsKey(key))
        {
            value = cachedMetadata.get(key);
            if (value != null)
            {
                return value;
            }
        }
        try {
            if (applicationInfo == null) {
                applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), android.content.pm.PackageManager.GET_META_DATA);
            }
            // metaData is null when the manifest declares no meta-data at all.
            Object obj = applicationInfo.metaData == null ? null : applicationInfo.metaData.get(key);
            if (obj != null) {
                value = obj.toString();
            }
            cachedMetadata.put(key, value);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return value;
    }
    public boolean checkNetworkAvailable(Context context) {
        // Read again on every call: the device can go offline or come back at any time.
        networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isAvailable();
    }

    /**
     * On API 28 and later getLongVersionCode is cast to int, which keeps the low 32 bits, where
     * versionCode lives.
     */
    public int getVersionCode(Context mContext){
        if(_cachedVersionCode!=0)
            return _cachedVersionCode;
        // 获取packagemanager的实例
        try {
            if (packageInfo==null){
                packageInfo = mContext.getApplicationContext().getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                _cachedVersionCode = (int) packageInfo.getLongVersionCode();
            } else {
                _cachedVersionCode = packageInfo.versionCode;
            }

        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
        return _cachedVersionCode;
    }

    /**
     * Reads fresh on each call and returns 0 when the package is not found, so an absent package
     * compares below any positive threshold.
     */
    public int getVersionCode(Context mContext, String packageName){
        // 获取packagemanager的实例
        try {
            PackageInfo packageInfo = mContext.getApplicationContext().getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return (int) packageInfo.getLongVersionCode();
            } else {
                return packageInfo.versionCode;
            }

        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * On failure it returns a fixed message rather than null, so a caller cannot tell failure from
     * success by checking for null.
     */
    public String getVersion(Context context){
        if (_cachedVersion != null && _cachedVersion.length() > 0){
            return _cachedVersion;
        }
        try{
            if (packageInfo==null){
                packageInfo = context.getApplicationContext().getPackageManager().getPackageInfo(context.getPackageName(), 0);
            }
            PackageManager packageManager=context.getPackageManager();
            PackageInfo packageInfo=packageManager.getPackageInfo(context.getPackageName(),0);
            _cachedVersion = packageInfo.versionName;
            return packageInfo.versionName;
        }catch (Exception e){
            e.printStackTrace();

            return "无法获取到版本号";
        }

    }
    /**
     * Relies on getPackageInfo throwing NameNotFoundException for a package it cannot see; that
     * exception is printed and the result is false.
     */
    public boolean isPackageInstalled(Context context, String packageName){
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageInfo != null;
    }
    public boolean isApkInDebugMode(Context context) {
        try {
            ApplicationInfo info = context.getApplicationInfo();
            return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * String.getBytes() uses the platform default charset, UTF-8 on Android, which matches
     * readFileData's decoding; errors are printed and swallowed.
     */
    public void writeFileData(Context context, String fileName, String content) {
        try {
            // The app-private file is replaced rather than appended to.
            FileOutputStream fs = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            byte[] bytes = content.getBytes();
            fs.write(bytes);
            fs.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sizes the buffer from available() and reads once, decoding as UTF-8; a missing file returns
     * "" silently, and other errors are printed and also return "".
     */
    public String readFileData(Context context, String fileName) {
        String result = "";
        try (FileInputStream fs = context.openFileInput(fileName)) {
            byte[] buffer = new byte[fs.available()];
            fs.read(buffer);
            result = new String(buffer, "UTF-8");
        }catch (FileNotFoundException e) {

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}

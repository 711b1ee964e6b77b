/*
 * Keeps one shared instance that records two flags: whether the user has a privilege, and whether
 * this class sent the user to the privilege page. A launch intent whose fromPackage extra names
 * the game-center package sets the privilege flag. GotoPrivilegePage needs init to have supplied a
 * Context first. It acts only for the matching channel: it sets the jump flag, then opens the
 * game-center deep link, or the install route when that app is missing.
 */
package com.garlavel;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

public class IFPrivilegeManager {
    protected static IFPrivilegeManager instance;

    private boolean _bHasPrivilege = false; //用户是否有特权
    private boolean _bjumpToPrivilegeFlag = false; //是否由本工具跳转到特权页
    protected Context mContext = null;

    public static IFPrivilegeManager getInstance() {
        if(instance == null)
            instance = new IFPrivilegeManager();
        return instance;
    }

    public void init(Context context) {
        mContext = context;
    }

    public void SetUserHasPrivilege(boolean bHas) {
        _bHasPrivilege = bHas;
    }

    public boolean UserHasPrivilege() {
        return _bHasPrivilege;
    }

    //检测来自游戏中心的调起特权
    public void checkStartIntent(Intent intent) {
        Log.e("IFPrivilegeManager", "IFPrivilegeManager----->checkStartIntent: " + intent.getStringExtra("fromPackage"));
        Log.e("IFPrivilegeManager", "IFPrivilegeManager----->checkStartIntent: " + intent);

        if (intent != null && "com.vivo.game".equals(intent.getStringExtra("fromPackage")))
            SetUserHasPrivilege(true);
    }

    //如果是=false，就不能弹
    public boolean IsReturnFromPrivilegePage(Intent intent){
        // Any other intent, or a null one, gives false. Only GotoPrivilegePage sets the jump flag
        // and nothing here clears it, so every later intent from that package returns true.
        if (intent != null && "com.vivo.game".equals(intent.getStringExtra("fromPackage")))
            return _bjumpToPrivilegeFlag;
        return false;
    }

    //跳转到游戏中心公告页
    public void GotoPrivilegePage() {
        String channel = IFUtil.getInstance().getMetaData(mContext, IFBaseUtil.UMENG_CHANNEL);
        if (!channel.equals("vivo"))
            return;
        // This is set before any launch, so it holds even when the install route is taken instead
        // of the deep link.
        _bjumpToPrivilegeFlag = true;
        if (isInstalledVivoGameCenter())
            openVivoGameDetails();
        else
            goInstallVivoGameCenter();
    }

    //向Vivo游戏中心请求游戏特权，跳转到游戏公告页。
    private void openVivoGameDetails() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String pkName = mContext.getApplicationContext().getPackageName();
        // The deep link carries this app's package name both as pkgName and, prefixed by
        // Privilege_, as t_from. The extra hands the game center a return URI on the
        // ifprivilegelink scheme.
        Uri uri = Uri.parse("vivogame://game.vivo.com/openjump?j_type=1&pkgName=" + pkName + "&t_from=Privilege_" + pkName);
        intent.setData(uri);
        intent.putExtra("privilege_start_uri", "ifprivilegelink://" + pkName);
        mContext.startActivity(intent);
    }

    private boolean isInstalledVivoGameCenter() {
        PackageManager packageManager = mContext.getPackageManager();
        try {
            // A missing package throws NameNotFoundException, so reaching the return means the app
            // is installed.
            packageManager.getApplicationInfo("com.vivo.game", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    //VIVO
    private static final String MARKET_PKG_NAME_VIVO = "com.bbk.appstore";
    private void goInstallVivoGameCenter() {
        //有vivo商店走游戏中心安装，没有走官网
        PackageManager packageManager= mContext.getPackageManager();
        try {
            // This lookup only chooses the route: success opens the store's details page for the
            // game-center package, and failure falls to the website.
            packageManager.getApplicationInfo(MARKET_PKG_NAME_VIVO, 0);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("vivomarket://details?id=com.vivo.game"));
            mContext.startActivity(intent);
        } catch (PackageManager.NameNotFoundException e) {
            //you do not have vivo appstore
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://game.vivo.com.cn"));
            mContext.startActivity(intent);
        }
    }

}

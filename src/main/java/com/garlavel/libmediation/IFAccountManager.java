/*
 * Holds the signed-in account and the two storage snapshots from the last sync, and reports
 * asynchronous outcomes to the game through Android2Unity handler names. loginAccount either logs
 * back in as the saved user or creates a device user. A user with a linked social account then
 * goes through syncStorage, which stores local and remote snapshots. The game can read the remote
 * snapshot with getRemoteData and choose one with setStorage, which clears both snapshots
 * afterwards. bindChannelAccount links the channel user id and finishes in the shared
 * nativeLoginCallBack, which opens the cloud archive and syncs as well.
 */
package com.garlavel.libmediation;

import android.text.TextUtils;
import android.util.Log;

import com.zenratra.auth.YFAuthAgent;
import com.zenratra.auth.l.AuthUserCallBack;
import com.zenratra.auth.l.LoginCallBack;
import com.zenratra.auth.m.SType;
import com.zenratra.auth.m.YFAutoUser;
import com.zenratra.storage.DestroyStorageCallBack;
import com.zenratra.storage.SaveCallBack;
import com.zenratra.storage.SyncCallBack;
import com.zenratra.storage.YFStorageAgent;
import com.zenratra.storage.m.GameStorage;
import com.garlavel.libmediation.bridge.Android2Unity;
import com.garlavel.pay.IFPayManager;
import com.garlavel.pay.handler.IFLoginListener;

public class IFAccountManager implements IFLoginListener{
    public static  String TAG = "IFAccountManager.class";
    protected static IFAccountManager instance;
    /**
     * The current account. It is null until a login or registration callback sets it, and it goes
     * back to null after logout and after a successful deleteAllData.
     */
    private YFAutoUser mCurrentUser;
    /**
     * Snapshots from the last successful sync. They are kept only until setStorage runs, which
     * sets both to null.
     */
    private GameStorage localStorage = null;
    private GameStorage remoteStorage = null;
    /**
     * When true, loginAccount returns at once. DebugLoginAccount does not check it.
     */
    public boolean TestStorage = false;

    public static synchronized IFAccountManager getInstance(){
        if(instance == null){
            instance = new IFAccountManager();
        }
        return instance;
    }

    private IFAccountManager() {
    }

    /**
     * Logs in with a given user id and syncs the given archive directly. It skips loginAccount's
     * social-account check and never sends HandleLoginSuccess.
     */
    public void DebugLoginAccount(String userID, int archiveID){
        YFAuthAgent.loginWithUserid(userID, new LoginCallBack() {
            @Override
            public void onSuccess() {
                Log.d("IFAccountManager","IFAccountManager--->登录成功onSuccess");
                YFStorageAgent.syncCompareStorage(userID, archiveID,new SyncCallBack() {
                    @Override
                    public void onSyncSuccess(int compare, GameStorage local, GameStorage remote) {
                        // Both snapshots are stored before the handler is called, so getRemoteData
                        // can read them when the game reacts.
                        localStorage = local;
                        remoteStorage = remote;
                        Log.d("IFAccountManager","IFAccountManager--->数据同步成功！！！");
                        // Compare values 1 and 2 send HandleStorageUpdate. Every other value,
                        // including 0, sends HandleStorageSuccess.
                        if (compare == 1||compare == 2){
                            Android2Unity.instance().callUnity3D("HandleStorageUpdate");
                        }else{
                            Android2Unity.instance().callUnity3D("HandleStorageSuccess");
                        }

                    }

                    @Override
                    public void onSyncFailed(int code, String msg) {
                        Log.d("IFAccountManager","IFAccountManager--->数据同步失败！！！");
                        Android2Unity.instance().callUnity3D("HandleStorageFailed");
                    }
                });
            }

            @Override
            public void onFailed(int code, String msg) {
                Log.d("IFAccountManager","IFAccountManager--->登录onFailed");
                Android2Unity.instance().callUnity3D("HandleStorageFailed");
            }
        });
    }

    @Override
    public void onUserIdAssigned() {
        Android2Unity.instance().callUnity3D("HandleChannelUserIdAssigned");
    }

    @Override
    public void onLoginSuccess() {

    }

    @Override
    public void onLoginFailure(int errorCode, String errorMsg) {
        Log.d("IFAccountManager","IFAccountManager--->渠道账号登录失败");
    }


    public void loginAccount(){
        if (TestStorage){
            return;
        }
         // Reads the saved current user. A non-empty user id leads to a login with that id, and
         // anything else leads to creating a new user.
         mCurrentUser = YFAuthAgent.getYfCurrentUser();
        Log.d("IFAccountManager","IFAccountManager--->登陆奇迅账号");
        if (mCurrentUser != null && !TextUtils.isEmpty(mCurrentUser.getUserid())){
            Log.d("IFAccountManager","IFAccountManager--->已有账号登陆");
            YFAuthAgent.loginWithUserid(mCurrentUser.getUserid(), new LoginCallBack() {
                @Override
                public void onSuccess() {
                    Log.d("IFAccountManager","IFAccountManager--->登录成功onSuccess");
                    // A user without a social account skips the cloud sync. The game gets
                    // HandleLoginSuccess with the bare user id, then HandleStorageSuccess.
                    if (mCurrentUser.getSaccount() == null || TextUtils.isEmpty(mCurrentUser.getSaccount())){
                        Log.d("IFAccountManager","IFAccountManager--->未绑定社交账号，不用同步云端");
                        Android2Unity.instance().callUnity3D("HandleLoginSuccess",mCurrentUser.getUserid());
                        Android2Unity.instance().callUnity3D("HandleStorageSuccess");
                        return;
                    }
                    // The id sent to the game is the user id, with "-archiveId" added when the
                    // archive id is positive. User "u1" with archive 3 gives "u1-3", and with
                    // archive 0 gives "u1".
                    int archiveId = mCurrentUser.getArchive_id();
                    StringBuilder sb = new StringBuilder(mCurrentUser.getUserid());
                    if (archiveId > 0) {
                        sb.append("-").append(archiveId);
                    }
                    Android2Unity.instance().callUnity3D("HandleLoginSuccess",sb.toString());
                    Log.d("IFAccountManager","IFAccountManager--->同步数据");
                    syncStorage();
                }

                @Override
                public void onFailed(int code, String msg) {
                    Log.d("IFAccountManager","IFAccountManager--->登录onFailed");
                    Android2Unity.instance().callUnity3D("HandleStorageFailed");
                }
            });
        }
        else{
            Log.d("IFAccountManager","IFAccountManager--->申请新账号并登陆");
            // Registers a new user for this device id with "cn". On success it reports login and
            // storage success immediately, without a sync.
            YFAuthAgent.createUserid(YFAuthAgent.getYFDid(),"cn", new AuthUserCallBack() {
                @Override
                public void onSuccess(YFAutoUser yfAutoUser) {
                    Log.d("IFAccountManager","IFAccountManager--->设备注册成功onSuccess" + yfAutoUser.toString());
                    mCurrentUser = yfAutoUser;
                    Android2Unity.instance().callUnity3D("HandleLoginSuccess",mCurrentUser.getUserid());
                    Android2Unity.instance().callUnity3D("HandleStorageSuccess");
                }

                @Override
                public void onFailed(int code, String msg) {
                    Log.d("IFAccountManager","IFAccountManager--->设备注册onFailed，code:" + code +" "+msg );
                    Android2Unity.instance().callUnity3D("HandleStorageFailed");
                }
            });
        }

    }

    public void bindChannelAccount(){
        // Both ids are read at call time, before any callback, so a registration made inside a
        // callback uses these same values.
        final String deviceID = YFAuthAgent.getYFDid();
        final String channelUserid =  IFPayManager.getInstance().getChannelUserID();
        // Without a current user, a device user is created first, and the social registration
        // happens inside its success callback so it has a user id to link to.
        if (mCurrentUser == null){
            YFAuthAgent.createUserid(deviceID,"cn", new AuthUserCallBack() {
                @Override
                public void onSuccess(YFAutoUser yfAutoUser) {
                    Log.d("IFAccountManager","IFAccountManager--->设备注册成功onSuccess" + yfAutoUser.toString());
                    mCurrentUser = yfAutoUser;
                    // Links the channel user id as an SType.OTHERS social account, passing null as
                    // the fourth argument. The result arrives in nativeLoginCallBack.
                    YFAuthAgent.registWithSocial(deviceID, mCurrentUser.getUserid(), mCurrentUser.getArchive_id(), null, SType.OTHERS, channelUserid,  "cn", nativeLoginCallBack);
                }

                @Override
                public void onFailed(int code, String msg) {
                    Log.d("IFAccountManager","IFAccountManager--->设备注册onFailed，code:" + code +" "+msg );
                    Android2Unity.instance().callUnity3D("HandleStorageFailed");
                }
            });
        }
        else{
            YFAuthAgent.registWithSocial(deviceID, mCurrentUser.getUserid(), mCurrentUser.getArchive_id(), null, SType.OTHERS, channelUserid, "cn", nativeLoginCallBack);
        }
    }
    /**
     * Shared by both bindChannelAccount paths. It replaces mCurrentUser with the user the
     * registration returns.
     */
    AuthUserCallBack nativeLoginCallBack = new AuthUserCallBack() {
        @Override
        public void onSuccess(YFAutoUser user) {
            // Opens the cloud archive before replacing the current user and starting the sync.
            openCloudArchive();
            mCurrentUser = user;
            int archiveId = mCurrentUser.getArchive_id();
            StringBuilder sb = new StringBuilder(mCurrentUser.getUserid());
            if (archiveId > 0) {
                sb.append("-").append(archiveId);
            }
            // Uses the same id format as loginAccount. HandleLoginSuccess and HandleBindingSuccess
            // carry the same string, and syncStorage is started between the two calls.
            Android2Unity.instance().callUnity3D("HandleLoginSuccess",sb.toString());
            syncStorage();
            Android2Unity.instance().callUnity3D("HandleBindingSuccess",sb.toString());
        }
        @Override
        public void onFailed(int code, String msg) {
            Android2Unity.instance().callUnity3D("HandleBindingFailed");
        }
    };
    /**
     * Handles the outcome the same way as the sync in DebugLoginAccount, but calls the agent's
     * overload without a user id or archive id.
     */
    private void syncStorage(){
        YFStorageAgent.syncCompareStorage(new SyncCallBack() {
            @Override
            public void onSyncSuccess(int compare, GameStorage local, GameStorage remote) {
                localStorage = local;
                remoteStorage = remote;
                Log.d("IFAccountManager","IFAccountManager--->数据同步成功！！！");
                if (compare == 1||compare == 2){
                    Android2Unity.instance().callUnity3D("HandleStorageUpdate");
                }else{
                    Android2Unity.instance().callUnity3D("HandleStorageSuccess");
                }
            }

            @Override
            public void onSyncFailed(int code, String msg) {
                Log.d("IFAccountManager","IFAccountManager--->数据同步失败！！！");
                Android2Unity.instance().callUnity3D("HandleStorageFailed");
            }
        });
    }

    public void logout(){
        // The user is cleared before signing out, so from then on getYiFanBid and getArchiveId
        // return "" and isSocialAccount returns false.
        mCurrentUser = null;
        YFAuthAgent.signOut();
        Android2Unity.instance().callUnity3D("HandleLogoutSuccess","");
    }


    public String getData(String key){
        // A null from the agent becomes "", so the game never receives null, and a missing key
        // looks the same as an empty value.
        String value = YFStorageAgent.getStringValue(key);
        if(value==null){
            return "";
        }
        return value;
    }

    public String getRemoteData(String key){
        // Returns "" before any sync and after setStorage has cleared the snapshots.
        if (remoteStorage == null) {
            return "";
        }
        String value = remoteStorage.getStringValue(key);
        if(value==null){
            return "";
        }
        return value;
    }

    // index 0: keep local storage, 1: keep remote storage, 100: reset to empty storage
    public void setStorage(int index){
        // One callback shared by the cases that actually save.
        SaveCallBack cb = new SaveCallBack() {
            @Override
            public void onSavedSuccess() {
                Android2Unity.instance().callUnity3D("HandleStorageSaveSuccess");
            }

            @Override
            public void onSavedFailed(int code, String msg) {
                Android2Unity.instance().callUnity3D("HandleStorageSaveFailed",msg);
            }
        };
        switch (index) {
            case 0:
                // With no snapshot held, success is reported without calling the storage agent.
                if (localStorage != null) {
                    YFStorageAgent.setStorage(localStorage, cb);
                }else{
                    Android2Unity.instance().callUnity3D("HandleStorageSaveSuccess");
                }
                break;
            case 1:
                if (remoteStorage != null) {
                    YFStorageAgent.setStorage(remoteStorage, cb);
                }else{
                    Android2Unity.instance().callUnity3D("HandleStorageSaveSuccess");
                }
                break;
            case 100:
                // Saves a fresh GameStorage whether or not snapshots are held.
                YFStorageAgent.setStorage(new GameStorage(), cb);
                break;
        }
        // Both snapshots are dropped for every index. An index that matches no case saves nothing
        // and sends no callback.
        localStorage =  remoteStorage = null;
    }

    public void setData(String key,String value){
        YFStorageAgent.set(key,value);
    }
    public void openCloudArchive(){
        YFStorageAgent.openCloudArchive(true);
    }

    public void commitData(){
        YFStorageAgent.save(new SaveCallBack() {
            @Override
            public void onSavedSuccess() {
                Android2Unity.instance().callUnity3D("HandleSaveSuccess");
            }

            @Override
            public void onSavedFailed(int code, String msg) {
                Android2Unity.instance().callUnity3D("HandleSaveFailed",msg);
            }
        });
    }

    public void pullData(){
        // Does nothing when there is no user, and otherwise only calls commitData.
        if(mCurrentUser == null)return;

        commitData();

    }

    public void deleteAllData(){
        //清空账号数据
        if (mCurrentUser == null){
            // With no user there is no destroy call. Storage is reset to empty and success is
            // reported immediately.
            setStorage(100);
            Android2Unity.instance().callUnity3DNative("HandleDeleteDataResult","success");
            return;
        }
        YFStorageAgent.destroy(mCurrentUser.getUserid(), mCurrentUser.getArchive_id(), new DestroyStorageCallBack() {
            @Override
            public void onDestroySuccess() {
                setStorage(100);
                Android2Unity.instance().callUnity3DNative("HandleDeleteDataResult","success");
                // Unlike the no-user path, a successful destroy also clears the user and signs
                // out.
                mCurrentUser = null;
                YFAuthAgent.signOut();//退出登录
            }

            @Override
            public void onDestroyFailed(int code, String msg) {
                // Failure code 734 resets storage and reports success but leaves the user signed
                // in. Any other code reports "failed".
                if (code == 734){
                    setStorage(100);
                    Android2Unity.instance().callUnity3DNative("HandleDeleteDataResult","success");
                    return;
                }
                Android2Unity.instance().callUnity3DNative("HandleDeleteDataResult","failed");
            }
        });
    }

    public String getYiFanBid(){
        if (mCurrentUser != null){
            return mCurrentUser.getUserid();
        }
        return "";
    }

    public String getArchiveId(){
        if (mCurrentUser != null){
            // Joins the two values with no separator. User "u1" with archive 3 gives "u13", which
            // differs from the "u1-3" form sent at login.
            return mCurrentUser.getUserid() + mCurrentUser.getArchive_id();
        }
        return "";
    }

    public boolean isSocialAccount(){
        if (mCurrentUser == null) {
            return false;
        }
        // The user counts as social only when saccount is non-null and non-empty.
        if (mCurrentUser.getSaccount() == null || TextUtils.isEmpty(mCurrentUser.getSaccount())){
            return false;
        }
        return true;
    }
}

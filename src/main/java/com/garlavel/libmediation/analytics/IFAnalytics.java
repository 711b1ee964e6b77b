/*
 * Wraps the Umeng analytics SDK behind a lazily created singleton. startSession keeps the context,
 * reads the app key and channel from metadata, and configures Umeng unless debug mode is on. Both
 * sendEvent paths log only in debug mode, drop events until a session has started, turn a
 * "Session" category with "resume" or "pause" into Umeng's lifecycle calls, and then record the
 * event. On the Cocos platform, the constructor also calls a native init.
 */
package com.garlavel.libmediation.analytics;

import android.content.Context;
import android.util.Log;

import com.garlavel.IFPlatform;
import com.garlavel.IFUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.util.HashMap;

/**
 * Analytics singleton wrapping the Umeng SDK.
 */

public class IFAnalytics {
    protected boolean                 isTEAInitialized;
    //~fields_____________________________________________________________________________________
    protected boolean                 isUmengInitialized  = false;
    protected boolean                 isFirebaseInitialized = false;
    /**
     * When true, startSession skips Umeng setup and every sendEvent overload only writes a log
     * line.
     */
    protected boolean                 isDubugMode         = false;
    /**
     * Stays null until startSession runs. Until then, getChannel returns an empty string.
     */
    protected Context                 context             = null;
    //~singleton_________________________________________________________________________________________
    protected static IFAnalytics      instance            = null;


    //~constructor_________________________________________________________________________

    protected IFAnalytics() {
        // Native init is called only when the Cocos platform check passes.
        if(IFPlatform.IsCocosPlatform()){
            this.nativeInit();
        }
    }

    /**
     * Created on the first call; later calls return the same object.
     */
    public static IFAnalytics getInstance() {
        if(IFAnalytics.instance == null)
            IFAnalytics.instance = new IFAnalytics();

        return IFAnalytics.instance;
    }

    /**
     * @param ctx current context
     */
    public void startSession(Context ctx) {
        this.context = ctx;

        // In debug mode Umeng is never configured, but isUmengInitialized is still set. This does
        // no harm, because debug mode returns from sendEvent before that flag is checked.
        if(!isDubugMode)
        {
            String appkey  = IFUtil.getInstance().getMetaData(context, UMENG_APPKEY);
            String channel = this.getChannel();
            // preInit is called before init, with the same key and channel.
            UMConfigure.preInit(context, appkey, channel);
            UMConfigure.init(context, appkey, channel, UMConfigure.DEVICE_TYPE_PHONE, "");
        }

        isUmengInitialized = true;
    }



    public void endSession() {

    }

    /**
     * @return get current release channel
     */
    public String getChannel()
    {
        if(this.context == null) {
            return "";
        }

        // The channel comes from the UMENG_CHANNEL metadata entry, read through the context saved
        // by startSession.
        return IFUtil.getInstance().getMetaData(context, UMENG_CHANNEL);
    }

    public native void nativeInit();
    public void sendAdjustEvent(String action){}
    /**
     * @param category - category name
     * @param action   - action name
     */
    public void sendEvent(String category, String action) {
        // The empty label has no effect on what reaches Umeng: the three-argument form uses label
        // only in its debug log.
        this.sendEvent(category, action, "");
    }

    /**
     * @param category - category name
     * @param action   - action name
     * @param label    - additional label
     */
    public void sendEvent(String category, String action, String label) {

        if(this.isDubugMode) {
            Log.i(this.getClass().getName(), "garlaVel sendEvent  category: " + category + "action: " + action + "label: " + label);
            return;
        }

        if( !this.isUmengInitialized) return;

        // A null action counts as empty, so the event is sent under the category alone.
        if(action == null) action = "";

        // Example: ("Session", "resume") calls MobclickAgent.onResume and then also records the
        // event ("Session", "resume").
        if(category.equalsIgnoreCase("Session"))
        {
            if(action.equalsIgnoreCase("resume")) {
                MobclickAgent.onResume(context);
            } else if(action.equalsIgnoreCase("pause")) {
                MobclickAgent.onPause(context);
            }
        }

        if(action.length() > 0) {
            MobclickAgent.onEvent(context, category, action);
        }else {
            MobclickAgent.onEvent(context, category);
        }
    }

    /**
     * @param action - action name
     * @param label  - additional label
     * @param map  - additional map object contains label-value parameters
     */
    public void sendEvent(String action, String label, HashMap<String, String> map) {
        if(this.isDubugMode) {
            Log.i(this.getClass().getName(), "garlaVel sendEvent  category: " + action + "action: " + label);
            return;
        }

        // The defaults are applied before the initialisation check. A missing label is still
        // logged as an error even when the event is then dropped.
        if(action == null || action.length() < 1) {
            action = "Default";
        }

        if(label == null || label.length() < 1) {
            Log.e(this.getClass().getName(), "sendEvent error action can not be null or \"\" ");
            // Example: action "Level" with an empty label is sent as the event id
            // "Level_null_action".
            label = "null_action";
        }

        if( !this.isUmengInitialized) return;

        // Here action acts as the category and label as the sub-action, matching the two-string
        // overload's Session handling.
        if(action.equalsIgnoreCase("Session"))
        {
            if(label.equalsIgnoreCase("resume")) {
                MobclickAgent.onResume(context);
            } else if(label.equalsIgnoreCase("pause")) {
                MobclickAgent.onPause(context);
            }
        }

        // Action and label are joined with an underscore to form the Umeng event id, and the map
        // is sent as its attributes.
        MobclickAgent.onEvent(context, action + "_" + label, map);
    }


    public void setDebugMode(boolean debug) {
        this.isDubugMode = debug;
    }

    public boolean getDebugMode (){
        return  this.isDubugMode;
    }
    //～meta data η keys  ****************************************************************************************************************************

    private final static String UMENG_APPKEY    = "UMENG_APPKEY";
    /**
     * Metadata key names passed to IFUtil.getMetaData for the Umeng channel; UMENG_APPKEY plays
     * the same part for the app key.
     */
    private final static String UMENG_CHANNEL   = "UMENG_CHANNEL";

}//end class

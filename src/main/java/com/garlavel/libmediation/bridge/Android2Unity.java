/*
 * Sends results from Java to a Unity GameObject through UnityPlayer.UnitySendMessage, naming
 * handler methods from the constants below. Most senders wrap the payload in a JSON object whose
 * "type" field is "void", "json" or "message". Until setmU3DObjectName gives a non-empty receiver
 * name, those senders add A2UMSG entries to mA2UMSG instead of sending. setmU3DObjectName then
 * replays the entries in the order they were added. callUnity3DNative is the exception: it sends
 * its string as given and never queues.
 */
package com.garlavel.libmediation.bridge;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Android2Unity {

    /**
     * Each value is the name of a method on the Unity receiver object, passed to UnitySendMessage
     * as the method argument.
     */
    public static final String UNITY_METHOD_PAY_SUCCESS = "HandleIABPaySuccessAction";
    public static final String UNITY_METHOD_NOTIFICATION_AUTHORIZE_COMPLETE = "HandleNotificationAuthorizeComplete";
    public static final String UNITY_METHOD_NOTIFICATION_TRIGGERED = "HandleNotificationTriggered";
    public static final String UNITY_METHOD_QUERYRESULT = "HandleIABQueryResult";
    public static final String UNITY_METHOD_PURCHASESUCCESS = "HandleIABPositive";
    public static final String UNITY_METHOD_PURCHASESUCCESS_INFO = "HandleIABPositiveInfo";
    public static final String UNITY_METHOD_PURCHASEFAILED = "HandleIABNegative";
    public static final String UNITY_METHOD_BINDSUCCESS = "HandleBindingSuccess";
    public static final String UNITY_METHOD_BINDFAILED = "HandleBindingFailed";
    public static final String UNITY_METHOD_LOGINSUCCESS = "HandleLoginSuccess";
    public static final String UNITY_METHOD_FB_LOGINSUCCESS = "HandleFBLoginSuccess";
    public static final String UNITY_METHOD_LOGINFAILED = "HandleLoginFailed";
    public static final String UNITY_METHOD_SYNCSUCCESS = "HandleStorageSuccess";
    public static final String UNITY_METHOD_SAVE_SUCCESS = "HandleSaveSuccess";
    public static final String UNITY_METHOD_STORAGE_SAVE_SUCCESS = "HandleStorageSaveSuccess";
    public static final String UNITY_METHOD_SYNCFAILED = "HandleStorageFailed";
    public static final String UNITY_METHOD_SAVE_FAILED = "HandleSaveFailed";
    public static final String UNITY_METHOD_STORAGE_SAVE_FAILED = "HandleStorageSaveFailed";
    public static final String UNITY_METHOD_SAVE_TO_ALBUM_RESULT = "HandleSaveToAlbumResult";
    public static final String UNITY_METHOD_CERTIFICATION_AGE = "HandleCertificationSuccess";
    public static final String UNITY_METHOD_DELETEDATA = "HandleDeleteDataResult";
    public static final String UNITY_METHOD_TIMERESULT = "HandleTimeResult";
    public static final String UNITY_METHOD_ADSCALLBACK = "HandleAdsResult";//adType, adEvent, adPlatform, adRevenue return json
    public static final String UNITY_METHOD_VERIFYDKEYSUCCESS = "HandleCDKEYSuccess";
    public static final String UNITY_METHOD_VERIFYDKEYFAILED = "HandleCDKeyFailed";


    /**
     * Holder idiom: the JVM creates the instance when Singleton is first loaded, which is on the
     * first instance() call.
     */
    private static class Singleton {
        private static Android2Unity instance = new Android2Unity();
    }

    private Android2Unity() {
    }

    public static Android2Unity instance() {
        return Singleton.instance;
    }

    /**
     * An empty name means no receiver is known yet, and the queuing senders add to mA2UMSG instead
     * of sending.
     */
    protected String mU3DObjectName = "";

    /**
     * Sets the Unity receiver object and flushes messages queued before it was known.
     */
    public void setmU3DObjectName(String objectName) {
        mU3DObjectName = objectName;

        // An empty name leaves the queue untouched for a later call.
        if (mU3DObjectName.length() > 0) {
            while(mA2UMSG.size() > 0) {
                // The head is removed before it is delivered. Because the name is now non-empty,
                // each replayed send goes straight to Unity and never re-queues, so the loop ends
                // when the queue is empty.
                A2UMSG msg = mA2UMSG.get(0);
                mA2UMSG.remove(0);
                // Entries from callUnity3DRestoreFailed are also TVOID, so they come back through
                // the plain void form without the isRestore field.
                if(msg.mA2UMSGTYPE == A2UMSGTYPE.TVOID) {
                    this.callUnity3D(msg.method);
                } else if(msg.mA2UMSGTYPE == A2UMSGTYPE.RDATA) {
                    this.callUnity3D(msg.method, msg.rdata);
                } else if(msg.mA2UMSGTYPE == A2UMSGTYPE.MESSAGE) {
                    this.callUnity3D(msg.method, msg.msg);
                }
            }
        }
    }

    /**
     * Calls waiting for a receiver, kept in order, appended by the senders and drained by
     * setmU3DObjectName.
     */
    protected List<A2UMSG> mA2UMSG = new ArrayList<A2UMSG>();

    public void callUnity3D(final String method) {

        if (mU3DObjectName.length() < 1) {
            mA2UMSG.add(new A2UMSG(method));
            return;
        }

        try {
            // Sends {"type":"void"}: only the method name carries meaning.
            JSONObject json = new JSONObject();
            json.put("type", "void");
            UnityPlayer.UnitySendMessage(mU3DObjectName, method, json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * when restore failed ,send message to client
     * @param method
     */
    public void callUnity3DRestoreFailed(final String method) {

        if (mU3DObjectName.length() < 1) {
            mA2UMSG.add(new A2UMSG(method));
            return;
        }

        try {
            JSONObject json = new JSONObject();
            json.put("type", "void");
            // The same void payload, plus "isRestore" set to the string "true", not a boolean.
            json.put("isRestore", "true");
            UnityPlayer.UnitySendMessage(mU3DObjectName, method, json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void callUnity3D(final String method, final JSONObject rdata) {

        if(mU3DObjectName.length() < 1) {
            mA2UMSG.add(new A2UMSG(method, rdata));
            return;
        }

        try {
            JSONObject json = new JSONObject();
            json.put("type", "json");
            // Sends {"type":"json","data":rdata}.
            json.put("data", rdata);

            UnityPlayer.UnitySendMessage(mU3DObjectName, method, json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void callUnity3D(final String method, final JSONObject data1, final JSONObject data2) {

        // While queued, the two objects become two separate RDATA entries. On replay each is sent
        // on its own as {"type":"json","data":...}, not as one d1/d2 payload.
        if(mU3DObjectName.length() < 1) {
            mA2UMSG.add(new A2UMSG(method, data1));
            mA2UMSG.add(new A2UMSG(method, data2));
            return;
        }

        try {
            JSONObject json = new JSONObject();
            json.put("type", "json");
            json.put("d1", data1);
            json.put("d2", data2);

            UnityPlayer.UnitySendMessage(mU3DObjectName, method, json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void callUnity3D(final String method, final String msg) {
       // Delegates with an empty freeRestore.
       this.callUnity3D(method, msg ,"");
    }
    public void callUnity3DNative(final String method,final String msg){
        // Sends msg unwrapped and does not check or queue on an empty receiver name.
        UnityPlayer.UnitySendMessage(mU3DObjectName, method, msg);

    }

    public void callUnity3D(final String method, final String msg, final String freeRestore) {
        if (mU3DObjectName.length() < 1) {
            // Only method and msg are queued; replay goes through the two-string form, which sends
            // an empty freeRestore.
            mA2UMSG.add(new A2UMSG(method, msg));
            return;
        }

        try {
            JSONObject json = new JSONObject();
            json.put("type","message");
            json.put("msg", msg);
            json.put("freeRestore", freeRestore);
            UnityPlayer.UnitySendMessage(mU3DObjectName, method, json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void callUnity3D(final String method, final JSONArray msg) {

        if (mU3DObjectName.length() < 1) {
            // While queued, the array is kept as its string form. On replay it goes under "msg" as
            // a string, not as a JSON array.
            mA2UMSG.add(new A2UMSG(method, msg.toString()));
            return;
        }

        try {
            JSONObject json = new JSONObject();
            json.put("type", "message");
            json.put("msg", msg);
            UnityPlayer.UnitySendMessage(mU3DObjectName, method, json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Goes through the JSONObject sender, so Unity receives {"type":"json","data":{...}}, and it
     * is queued like any other call. Example: ("reward","show") gives data
     * {"adType":"reward","adEvent":"show","adPlatform":"","adRevenue":0}. A NaN or infinite
     * revenue makes JSONObject.put throw, and the catch logs it, so nothing is sent.
     */
    public void callUnity3DAdsCallback(String adType, String adEvent, String adPlatform, double adRevenue) {
        try {
            JSONObject json = new JSONObject();
            json.put("adType", adType);
            json.put("adEvent", adEvent);
            json.put("adPlatform", adPlatform);
            json.put("adRevenue", adRevenue);
            this.callUnity3D(UNITY_METHOD_ADSCALLBACK, json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void callUnity3DAdsCallback(String adType, String adEvent) {
        callUnity3DAdsCallback(adType, adEvent, "", 0);
    }

    /**
     * The tag picks which callUnity3D overload setmU3DObjectName uses to replay an entry.
     */
    public enum A2UMSGTYPE { TVOID, RDATA, MESSAGE }

    /**
     * One queued call. Only the fields that match mA2UMSGTYPE are set; the others stay null.
     */
    public static class A2UMSG {
        public String method;
        public JSONObject rdata;
        public String msg;
        public A2UMSGTYPE mA2UMSGTYPE = A2UMSGTYPE.TVOID;

        public A2UMSG(String method) {
            this.method = method;
            this.mA2UMSGTYPE = A2UMSGTYPE.TVOID;
        }

        public A2UMSG(String method, JSONObject rdata) {
            this.method = method;
            this.rdata = rdata;
            this.mA2UMSGTYPE = A2UMSGTYPE.RDATA;
        }

        public A2UMSG(String method, String msg) {
            this.method = method;
            this.msg = msg;
            this.mA2UMSGTYPE = A2UMSGTYPE.MESSAGE;
        }
    }
}

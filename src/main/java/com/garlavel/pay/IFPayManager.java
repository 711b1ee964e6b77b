/*
 * Bridges the game to a channel payment SDK. pay() looks up product info and hands it to
 * IFChannelPayManager, and the channel answers through the IFPaymentHandler callbacks, which all
 * feed into processPayResult to notify the IFPayListener and, on Cocos, the native side. Orders
 * are also verified and restored against an HTTP order service whose base URL comes from string
 * resources, with debugMode switching to the test domain. initSdk must run before getInstance,
 * since only initSdk creates the singleton and wires the channel. processPayResult drops repeat
 * notifications by order id through IFPayRecordManager, and a restore started by checkPay buffers
 * results until onChannelCheckPayFinished delivers them as one.
 */
package com.garlavel.pay;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garlavel.IFPlatform;
import com.garlavel.IFUtil;
import com.garlavel.attribution.IFAttributionManager;
import com.garlavel.config.IFConfigManager;
import com.garlavel.config.IFIapConfigManager;
import com.garlavel.config.model.IFIapInfo;
import com.garlavel.dialog.IFExitListener;
import com.garlavel.network.IFNetworkUtil;
import com.garlavel.pay.handler.IFLoginListener;
import com.garlavel.pay.handler.IFPayListener;
import com.garlavel.pay.handler.IFPaymentHandler;
import com.garlavel.pay.handler.IFRequestHandler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;

// 使用sdk时，请修改此类
public class IFPayManager implements IFPaymentHandler {
    public  boolean debugSuccess = true;//debug模式下，true认为检测支付结果为真
    public  boolean hasCopyRight = true;//debugSuccess = true时r是否有版权,注意，发布手机版时置为true
    public  String debugCheckPayProductID = "1";

    /**
     * Arms a single delayed retry in queryOrderGarlaVel. The retry clears it, so one arming yields
     * at most one extra query.
     */
    private boolean bShouldReQueryOrder = false;
    protected boolean debugMode = false;//线上板改为false
    /**
     * Assigned only by initSdk and null until then.
     */
    protected static IFPayManager instance;
    private IFPayListener nativeListener = null;
    private IFLoginListener _loginListener = null;
    protected Activity context = null;
    /**
     * Set by pay() and cleared by every terminal channel callback. onPaymentOwned reads it to
     * choose between an owned and a failed result.
     */
    private IFIapInfo processingIapInfo = null;    //支付时的对象
    public static String TAG = "IFPayManager.class";


    public  void setDebugCheckPayProductID(String productID) {
        debugCheckPayProductID = productID;
    }

    /**
     * Unlike the other setters, this also forwards the flag to IFChannelPayManager. Here the flag
     * makes the order and redemption requests use TestDomain instead of the live domains.
     */
    public  void setDebugMode(boolean value) {
        debugMode = value;
        IFChannelPayManager.getInstance().setDebugMode(value);
    }

    public  void setDebugSuccess(boolean value) {
        debugSuccess = value;
    }

    public  void setHasCopyRight(boolean value) {
        hasCopyRight = value;
    }

    /**
     * Returns null, with an error log, until initSdk has run, so callers must either check for
     * null or be sure initSdk ran first.
     */
    public static synchronized IFPayManager getInstance() {
        if (instance == null) {
            Log.e(TAG, "getInstance: failed , you must call this method after initSdk");
            return null;
        } else {
            return instance;
        }
    }

    /**
     * Only the first call has any effect; later calls keep the original activity, listeners and
     * debug flag. The fields are set before init() because init passes context and debugMode on to
     * the channel manager.
     */
    public static synchronized void initSdk(Activity context, IFPayListener nativeListener, IFLoginListener loginListener, boolean debugMode) {
        if (instance == null) {

            instance = new IFPayManager();
            instance.context = context;
            instance.nativeListener = nativeListener;
            instance._loginListener = loginListener;
            instance.debugMode = debugMode;

            instance.init();

            Log.i("IFPayManager Log", "initSdk--->");
        }
    }

    /**
     * Private, so initSdk is the only way to construct it. On Cocos, nativeInit runs before init()
     * wires the channel, so it runs before any result can reach nativeOnPayResult.
     */
    private IFPayManager() {
        if (IFPlatform.IsCocosPlatform())
            nativeInit();
    }

    /**
     * Passes this object as the channel's payment handler and wraps the caller's login listener.
     * Each event is forwarded only when a listener was given, and a successful login also sends
     * the attribution launch event, whether or not a listener exists.
     */
    public void init() {
        IFChannelPayManager.initManager(context, debugMode, this, new IFLoginListener() {
            @Override
            public void onLoginSuccess() {
                if (_loginListener != null) {
                    _loginListener.onLoginSuccess();
                }

                IFAttributionManager.getInstance(context).sendLaunchEvent();

            }

            @Override
            public void onLoginFailure(int errorCode, String errorMsg) {
                if (_loginListener != null) {
                    _loginListener.onLoginFailure(errorCode, errorMsg);
                }
            }

            @Override
            public void onUserIdAssigned() {
                if (_loginListener != null) {
                    _loginListener.onUserIdAssigned();
                }
            }
        });

    }

    public Activity getContext() {
        return context;
    }


    public void exitGame(IFExitListener listener) {
        IFChannelPayManager.getInstance().exitGame(listener);
    }

    /**
     * Returns the login state as it was before any re-login attempt. With reLogin true, a
     * logged-out user triggers loginAccount, but the return value does not reflect its outcome.
     */
    public boolean checkUserLoginStatus(boolean reLogin) {
        boolean loginStatus = IFChannelPayManager.getInstance().isUserLogined();
        if (!loginStatus && reLogin)
            IFChannelPayManager.getInstance().loginAccount();

        return loginStatus;
    }

    public String getDeviceID() {
        return IFChannelPayManager.getInstance().getDeviceID();
    }


    public String getChannelUserID() {
        return IFChannelPayManager.getInstance().getUserID();
    }

    public boolean isIAPEnable() {
        return true;    /*检测设备是否允许支付*/
    }

    public boolean getSwitchState(String key) {
        return false;
    }

    public boolean showBuyButton() {
        return false;/*是否展示内购入口*/
    }


    public boolean showRatingentrance() {
        return false;
    }


    /**
     * Static, so it needs no IFPayManager instance.
     */
    public static void agreedPrivacyPolicy(Activity activity) {
        IFChannelPayManager.agreedPrivacyPolicy(activity);
    }

    public long getServerTime() {
        return 1000;
    }

    public int getUserCostValue() {
        return 0;
    }

    /**
     * Returns 0 for an unknown product, so a price of 0 cannot be told apart from a missing
     * product.
     */
    float getProductPrice(String productID) {
        IFIapInfo product = getIapInfo(productID);
        if (product != null)
            return product.getProductPrice();
        else
            return 0;
    }

    /**
     * 根据商品ID查询商品具体信息
     *
     * @param productID 商品自定义ID
     * @return 商品详细信息
     */
    public IFIapInfo getIapInfo(String productID) {
        // An empty id returns null at once. productID must not be null, because length() is called
        // on it.
        if (productID.length() < 1)
            return null;

        IFIapInfo iapInfo = null;
        // Once remote config is ready, it is the source. Otherwise the bundled
        // assets/iapConfig.json is read in full and loaded into IFIapConfigManager before the
        // lookup. Any read or parse exception is printed and leaves the result null.
        if (IFConfigManager.getInstance().isConfigPrepared()) {
            iapInfo = IFIapConfigManager.getInstance().getIapInfoByProductId(productID);
        } else {
            try {

                String Result = "";
                InputStreamReader inputReader = new InputStreamReader(context.getResources().getAssets().open("iapConfig.json"));
                BufferedReader bufReader = new BufferedReader(inputReader);
                String line = "";
                // Lines are rejoined with a newline, so the text passed to init keeps its line
                // breaks.
                while ((line = bufReader.readLine()) != null)
                    Result += line + "\n";

                inputReader.close();
                IFIapConfigManager.getInstance().init(Result);
                iapInfo = IFIapConfigManager.getInstance().getIapInfoByProductId(productID);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return iapInfo;
    }

    /**
     * 查询实名认证接口查询实名认证
     */
    public void queryUserRealNameState() {
        IFChannelPayManager.getInstance().queryUserRealNameState();
    }

    /**
     * 请求支付
     *
     * @param productID 商品ID
     */
    public void pay(String productID) {
        if (!IFUtil.getInstance().checkNetworkAvailable(context)) {
            // runOnUiThread lets pay be called from any thread while the toast is still shown on
            // the UI thread.
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "网络不可用!", Toast.LENGTH_LONG).show();
                }
            });
            // No payment can succeed offline: the purchase fails at once.
            processPayResult(IFPayCode.CODE_PAY_FAIL, productID, "");
            return;
        }

        IFIapInfo iapInfo = getIapInfo(productID);
        // An unknown product fails straight away with an empty order id, without contacting the
        // channel.
        if (iapInfo == null) {
            Log.e(TAG, "pay: can not find product info,please check your productId! productId = " + productID);
            processPayResult(IFPayCode.CODE_PAY_FAIL, productID, "");
            return;
        }

        // Kept for onPaymentOwned, which receives no product argument of its own.
        processingIapInfo = iapInfo;

        if (IFUtil.getInstance().isApkInDebugMode(context)) {
            iapInfo.setProductPrice(0.01F); //以0.01大洋做购买
        }

        // The outcome comes back later through the IFPaymentHandler callbacks below, not as a
        // return value.
        IFChannelPayManager.getInstance().pay(iapInfo);
    }

    /**
     * 向聚合层查询订单状态
     */
    private void queryOrderGarlaVel(final String orderID, final String productID) {
        // The URL is the Domain resource, then the channel name, then "/order"; debugMode swaps
        // Domain for TestDomain. The same pattern builds the /orderuse and /ordercl URLs below.
        String url = context.getResources().getString(R.string.Domain) + IFChannelPayManager.getInstance().getPayChannelNameString() + "/order";
        if (true == debugMode) {
            url = context.getResources().getString(R.string.TestDomain) + IFChannelPayManager.getInstance().getPayChannelNameString() + "/order";
        }
        String deviceId = IFChannelPayManager.getInstance().getDeviceID();
        HashMap<String, String> postDic = new HashMap<String, String>();
        postDic.put("requestId", orderID);
        postDic.put("deviceId", deviceId);
        postDic.put("version", IFUtil.getInstance().getVersion(context));
        String userID = IFChannelPayManager.getInstance().getUserID();
        // uid is sent only when the channel has a non-empty user id.
        if (userID.length() > 0)
            postDic.put("uid", userID);

        IFNetworkUtil.sendPostRequest(url, postDic, new IFRequestHandler() {
            public void onRequestSuccess(JSONObject response) {
                int result = response.getIntValue("result");
                int used = response.getIntValue("used");
                // Going by the log texts, result 0 is verified, 1 is rejected and 2 is not yet
                // settled. Any other value reports nothing.
                switch (result) {
                    case 0:
                        //验证支付成功
                        Log.d(TAG, "onRequestSuccess Query Success  验证成功");
                        // A verified order with used 0 is granted. A non-zero used means the order
                        // was consumed already, so it is only reported complete and not granted
                        // again.
                        if (used == 0) {
                            processPayResult(IFPayCode.CODE_PAY_SUCCESS, productID, orderID);
                        } else {
                            reportOrderComplete(orderID);
                        }
                        break;

                    case 1: {
                        Log.d(TAG, "onRequestSuccess Query Failed  验证失败");
                        processPayResult(IFPayCode.CODE_PAY_FAIL, productID, orderID);
                    }
                    break;

                    case 2: {
                        //重试：3s 后再查询一次
                        Log.d(TAG, "onRequestSuccess Query Failed  验证失败 3s 后再次查询");
                        // The retry is scheduled only when the flag is armed. The flag is cleared
                        // at once, so a second result of 2 does not schedule another retry.
                        if (bShouldReQueryOrder == true) {
                            delayQueryOrderHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    queryOrderGarlaVel(orderID, productID);
                                }
                            }, 3000);
                            bShouldReQueryOrder = false;
                        }
                    }
                    break;
                    default:
                        break;
                }
            }

            public void onRequestFailure(int errorCode, String errorMessage) {
                Log.d(TAG, "onRequestFailure: " + errorMessage);
                // A transport failure is reported as a payment failure with an empty order id.
                processPayResult(IFPayCode.CODE_PAY_FAIL, productID, "");
            }
        });
    }

    /**
     * Created while the constructor runs inside initSdk, so it binds to that thread's Looper. new
     * Handler() throws if that thread has no Looper, and the 3 s retry runs on that thread.
     */
    Handler delayQueryOrderHandler = new Handler();

    /**
     * 上报订单使用成功，不会反馈给cocos.订单结束
     *
     * @param orderId 订单ID
     */
    public void reportOrderComplete(final String orderId) {
        // The order is marked as used locally before the server call. If the server report never
        // lands, the restore path finds the id in IFUsedOrderManager and reports it again instead
        // of granting it again.
        IFChannelPayManager.getInstance().reportChannelOrderComplete(orderId);
        IFUsedOrderManager.getInstance().addOrder(orderId);

        String url = context.getResources().getString(R.string.Domain) + IFChannelPayManager.getInstance().getPayChannelNameString() + "/orderuse";
        if (true == debugMode) {
            url = context.getResources().getString(R.string.TestDomain) + IFChannelPayManager.getInstance().getPayChannelNameString() + "/orderuse";
        }
        String deviceId = IFChannelPayManager.getInstance().getDeviceID();
        HashMap<String, String> postDic = new HashMap<String, String>();
        postDic.put("applicationID", IFChannelPayManager.getInstance().getChannelAppID());
        postDic.put("requestId", orderId);
        postDic.put("deviceId", deviceId);
        postDic.put("version", IFUtil.getInstance().getVersion(context));
        String userID = IFChannelPayManager.getInstance().getUserID();
        if (userID.length() > 0)
            postDic.put("uid", userID);

        IFNetworkUtil.sendPostRequest(url, postDic, new IFRequestHandler() {
            public void onRequestSuccess(JSONObject response) {
                // The server acknowledged the use, so the local used marker is removed.
                IFUsedOrderManager.getInstance().removeOrder(orderId);
            }

            public void onRequestFailure(int errorCode, String errorMessage) {
                Log.d(TAG, "onRequestFailure: " + errorMessage);
                // On failure the id is removed from IFPayRecordManager, so processPayResult no
                // longer suppresses a later result for it. The IFUsedOrderManager entry stays,
                // which keeps the order on the re-report path.
                IFPayRecordManager.getInstance().removeOrder(orderId);
            }
        });
    }


    /**
     * Restore buffer: while restoreFlag is set, processPayResult routes results here through
     * RecordRestore, and onChannelCheckPayFinished delivers and resets these fields.
     */
    private boolean restoreFlag = false;
    private String restoreMsg = "";
    private String restoreOrderIds = "";
    private int restoreCode = 0;

    /**
     * Starts a restore. The server check runs first, and every path through it ends by calling
     * checkOrderChannel, so the channel query always follows.
     */
    public void checkPay() {
        restoreFlag = true;

        checkOrderGarlaVel();
    }

    public void checkOrderChannel() {
        IFChannelPayManager.getInstance().queryOrder();
    }

    private void checkOrderGarlaVel() {
        // Asks the server for this device's orders. An absent or empty list records one "restore
        // failed" failure. Each listed order that is not yet marked used is granted, and an order
        // already used is reported complete again instead.
        String url = context.getResources().getString(R.string.Domain) + IFChannelPayManager.getInstance().getPayChannelNameString() + "/ordercl";
        if (true == debugMode) {
            url = context.getResources().getString(R.string.TestDomain) + IFChannelPayManager.getInstance().getPayChannelNameString() + "/ordercl";
        }
        String deviceId = IFChannelPayManager.getInstance().getDeviceID();
        HashMap<String, String> postDic = new HashMap<String, String>();
        postDic.put("deviceId", deviceId);
        postDic.put("applicationID", IFChannelPayManager.getInstance().getChannelAppID());
        postDic.put("version", IFUtil.getInstance().getVersion(context));
        String userID = IFChannelPayManager.getInstance().getUserID();
        if (userID.length() > 0)
            postDic.put("uid", userID);

        IFNetworkUtil.sendPostRequest(url, postDic, new IFRequestHandler() {
            public void onRequestSuccess(JSONObject response) {

                JSONArray phpResult = response.getJSONArray("list");
                if (phpResult == null) {
                    processPayResult(IFPayCode.CODE_PAY_FAIL, "restore failed", "");
                    checkOrderChannel();
                    return;
                }

                int num = phpResult.size();
                if (num < 1) {
                    //已无已退货订单
                    processPayResult(IFPayCode.CODE_PAY_FAIL, "restore failed", "");
                    checkOrderChannel();
                    return;
                }

                // Entries that are not JSON objects are skipped.
                for (Object object : phpResult) {
                    if (object instanceof JSONObject) {
                        JSONObject subItem = (JSONObject) object;
                        if (subItem == null) {
                            continue;
                        }

                        String orderID = subItem.getString("rid");
                        String productID = subItem.getString("pid");

                        if (IFUsedOrderManager.getInstance().containsOrderId(orderID) == false) {
                            // With restoreFlag set, these grants are collected by RecordRestore
                            // instead of being sent one by one.
                            processPayResult(IFPayCode.CODE_PAY_SUCCESS, productID, orderID);
                        } else {
                            reportOrderComplete(orderID);
                        }
                    }
                }
                checkOrderChannel();
            }

            public void onRequestFailure(int errorCode, String errorMessage) {
                Log.d(TAG, "onRequestFailure: " + errorMessage);
                processPayResult(IFPayCode.CODE_PAY_FAIL, "restore failed", "");
                checkOrderChannel();
            }
        });
    }

    /**
     * Runs the same /ordercl check without touching restoreFlag, so grants go straight to the
     * listener unless a restore is already running. onSuccess fires whenever the list had entries,
     * even if every one was already used.
     */
    public void checkWechatPayResult(final WechatCheckHandler handler) {
        String url = context.getResources().getString(R.string.Domain) + IFChannelPayManager.getInstance().getPayChannelNameString() + "/ordercl";
        if (true == debugMode) {
            url = context.getResources().getString(R.string.TestDomain) + IFChannelPayManager.getInstance().getPayChannelNameString() + "/ordercl";
        }
        String deviceId = IFChannelPayManager.getInstance().getDeviceID();
        HashMap<String, String> postDic = new HashMap<String, String>();
        postDic.put("deviceId", deviceId);
        postDic.put("applicationID", IFChannelPayManager.getInstance().getChannelAppID());
        postDic.put("version", IFUtil.getInstance().getVersion(context));
        String userID = IFChannelPayManager.getInstance().getUserID();
        if (userID.length() > 0)
            postDic.put("uid", userID);

        IFNetworkUtil.sendPostRequest(url, postDic, new IFRequestHandler() {
            public void onRequestSuccess(JSONObject response) {

                JSONArray phpResult = response.getJSONArray("list");
                if (phpResult == null) {
                    handler.onFailure();
                    return;
                }

                int num = phpResult.size();
                if (num < 1) {
                    //已无已退货订单
                    handler.onFailure();
                    return;
                }

                for (Object object : phpResult) {
                    if (object instanceof JSONObject) {
                        JSONObject subItem = (JSONObject) object;
                        if (subItem == null) {
                            continue;
                        }

                        String orderID = subItem.getString("rid");
                        String productID = subItem.getString("pid");

                        if (IFUsedOrderManager.getInstance().containsOrderId(orderID) == false) {
                            processPayResult(IFPayCode.CODE_PAY_SUCCESS, productID, orderID);
                            Toast.makeText(context, "购买成功!", Toast.LENGTH_LONG).show();
                        } else {
                            reportOrderComplete(orderID);
                        }
                    }
                }
                handler.onSuccess();
            }

            public void onRequestFailure(int errorCode, String errorMessage) {
                Log.d(TAG, "onRequestFailure: " + errorMessage);
                handler.onFailure();
            }
        });
    }

    public interface WechatCheckHandler {
        void onSuccess();

        void onFailure();
    }

    /**
     * 支付日志上报
     *
     * @param logType 支付日志类型
     * @param orderId 订单ID
     * @param tags    自定义标签,可有可无
     */
    public void doLogEvent(int logType, String productId, String orderId, String content, String... tags) {
        String url = context.getResources().getString(R.string.PayLogDomain) + "/paylog/log";
        if (true == debugMode) {
            url = context.getResources().getString(R.string.PayLogDomain) + "/paylog/log";
        }

        String deviceID = IFChannelPayManager.getInstance().getDeviceID();
        String channelAppID = IFChannelPayManager.getInstance().getChannelAppID();
        String packageName = context.getPackageName();
        String version = IFUtil.getInstance().getVersion(context);

        // Fire-and-forget: the outcome is only logged. Product and order fields are added only
        // when productId is non-empty, and oid only when orderId is also non-null.
        HashMap<String, String> postParams = new HashMap<>();
        postParams.put("appid", channelAppID);
        postParams.put("pkn", packageName);
        postParams.put("did", deviceID);
        postParams.put("v", version);
        postParams.put("lt", String.valueOf(logType));

        String userID = IFChannelPayManager.getInstance().getUserID();
        if (userID.length() > 0) {
            postParams.put("uid", userID);
        }

        if (productId != null && productId.length() > 0) {
            if (orderId != null) {
                postParams.put("oid", orderId);
            }
            IFIapInfo iapInfo = getIapInfo(productId);
            if (iapInfo != null) {
                // tf is the price in cents, rounded: 6.0 gives 600 and 0.01 gives 1.
                int total_fee = Math.round(iapInfo.getProductPrice() * 100);
                postParams.put("tf", String.valueOf(total_fee));
                postParams.put("pc", productId);
                postParams.put("pn", iapInfo.getProductName());
            }
        }
        postParams.put("log", content);
        if (tags != null && tags.length > 0) {
            // Tags are numbered from 1, so tags ("a", "b") give tag1=a and tag2=b.
            for (int i = 1; i <= tags.length; i++) {
                postParams.put("tag" + i, tags[i - 1]);
            }
        }

        IFNetworkUtil.sendPostRequest(url, postParams, new IFRequestHandler() {
            @Override
            public void onRequestSuccess(JSONObject response) {
                Log.d(TAG, "doLogEvent Success");
            }

            @Override
            public void onRequestFailure(int errorCode, String errorMessage) {
                Log.d(TAG, "doLogEvent Failed: " + errorMessage);
            }
        });
    }


    @Override
    public void onPayRequestGenerateSuccess(String orderId, String productId) {
        // Tracks the order in IFProcessingOrderManager until a success or failure callback removes
        // it. Nothing is reported to the listener yet.
        IFProcessingOrderManager.getInstance().addOrder(orderId, productId);
    }

    @Override
    public void onPayRequestGenerateFailure(String productID, String message) {
        // No order id exists yet, so the failure is reported with an empty one.
        processPayResult(IFPayCode.CODE_PAY_FAIL, productID, "");
        processingIapInfo = null;
    }

    @Override
    public void onPaymentSuccess(String orderId, String productId) {
        // Reported before the order leaves the processing list. The record check in
        // processPayResult drops any repeat success for the same order id.
        processPayResult(IFPayCode.CODE_PAY_SUCCESS, productId, orderId);
        IFProcessingOrderManager.getInstance().removeOrder(orderId);
        processingIapInfo = null;
    }

    @Override
    public void onPaymentOwned() {
        // A managed product that is already owned is reported as owned. Any other product fails,
        // and checkPay then starts a restore. The failure is sent before checkPay sets
        // restoreFlag, so it reaches the listener directly. With no purchase in flight, nothing is
        // reported.
        if (processingIapInfo != null) {
            if (processingIapInfo.Ismanaged() == true) {
                processPayResult(IFPayCode.CODE_PAY_OWEND, processingIapInfo.getProductID(), "");
            } else {
                processPayResult(IFPayCode.CODE_PAY_FAIL, processingIapInfo.getProductID(), "");

                checkPay();
            }
        }

        processingIapInfo = null;
    }

    @Override
    public void onPaymentFailure(String phpOrderID, String productID, String errorMessage) {
        processPayResult(IFPayCode.CODE_PAY_FAIL, productID, "");
        IFProcessingOrderManager.getInstance().removeOrder(phpOrderID);
        processingIapInfo = null;
    }

    @Override
    public void onChannelCheckPayFinished() {
        // Delivers one combined restore result, flagged true, only if something was recorded, that
        // is, if restoreCode differs from its reset value 0. It then clears all restore state so
        // later results go straight to the listener again.
        if (nativeListener != null && restoreCode != 0) {
            nativeListener.onPayResult(restoreCode, restoreMsg, restoreOrderIds, true);
        }

        restoreFlag = false;
        restoreCode = 0;
        restoreMsg = "";
        restoreOrderIds = "";
    }


    @Override
    public void onGetRealNameInfoSucceed(boolean isVerified, int authLevel) {
        if (nativeListener != null)
            nativeListener.onGetRealNameInfoSucceed(isVerified, authLevel);
    }

    @Override
    public void onGetRealNameInfoFailed() {
        if (nativeListener != null)
            nativeListener.onGetRealNameInfoFailed();

    }

    //////////////Redemption///////////////////

    public void useRedemptionCode(final String redemptionCode) {
        // Redemption normally posts to RedemptionDomain; debugMode switches it to TestDomain.
        String url = context.getResources().getString(R.string.RedemptionDomain) + "/paycode/use";
        if (true == debugMode) {
            url = context.getResources().getString(R.string.TestDomain) + "/paycode/use";
        }

        String deviceID = IFChannelPayManager.getInstance().getDeviceID();

        HashMap<String, String> postDic = new HashMap<String, String>();
        postDic.put("deviceId", deviceID);
        postDic.put("apppackage", context.getPackageName());
        postDic.put("payCode", redemptionCode);
        postDic.put("version", IFUtil.getInstance().getVersion(context));

        IFNetworkUtil.sendPostRequest(url, postDic, new IFRequestHandler() {
            public void onRequestSuccess(JSONObject response) {
                // data may be an array or an object. A non-empty array, or any object, succeeds
                // and carries its JSON text. An empty array fails with 9000, and so does a missing
                // data field, since getJSONObject then returns null.
                if (response.get("data") instanceof JSONArray) {
                    JSONArray phpResult = response.getJSONArray("data");
                    if (phpResult != null && phpResult.size() >= 1) {
                        processRedemptionSuccess(redemptionCode, phpResult.toJSONString());
                    } else {
                        processRedemptionFailed(redemptionCode, 9000);
                    }
                } else {
                    JSONObject phpResult = response.getJSONObject("data");
                    if (phpResult == null) {
                        processRedemptionFailed(redemptionCode, 9000);
                    } else {
                        String itemInfo = phpResult.toJSONString();
                        processRedemptionSuccess(redemptionCode, itemInfo);
                    }
                }
            }

            public void onRequestFailure(int errorCode, String errorMessage) {
                Log.d(TAG, "onRequestFailure: " + errorMessage);
                // Transport failures pass the network error code through.
                processRedemptionFailed(redemptionCode, errorCode);
            }
        });
    }


    /*礼品码校验处理*/
    public void processRedemptionSuccess(String redemptionCode, String itemInfo) {
        Log.e(TAG, "processRedemptionResult:" + itemInfo);

        if (nativeListener != null) {
            nativeListener.onRedemptionSuccess(redemptionCode, itemInfo);
        }
        if (IFPlatform.IsCocosPlatform())
            nativeOnRedemptionSuccess(redemptionCode, itemInfo);

    }

    public void processRedemptionFailed(String redemptionCode, int errorCode) {
        Log.e(TAG, "processRedemptionResult:errorCode " + errorCode);
        if (nativeListener != null) {
            nativeListener.onRedemptionFailed(redemptionCode, errorCode);
        }
        if (IFPlatform.IsCocosPlatform())
            nativeOnRedemptionFailed(redemptionCode, errorCode);
    }


    /*支付结果处理*/
    public void processPayResult(int resultCode, String resultMsg, String orderIDs) {
        Log.e(TAG, "processPayResult:code:" + resultCode + "msg:" + resultMsg);

        // Listener delivery is skipped when no listener is set or when this order id was already
        // delivered. A success is recorded before delivery, so a second success for the same order
        // is dropped. During a restore the result is buffered by RecordRestore instead of sent.
        if (nativeListener != null && !IFPayRecordManager.getInstance().containsOrderId(orderIDs)) {
            if (resultCode == IFPayCode.CODE_PAY_SUCCESS)
                IFPayRecordManager.getInstance().addOrder(orderIDs);

            if (restoreFlag) {
                RecordRestore(resultCode, resultMsg, orderIDs);
            } else {
                nativeListener.onPayResult(resultCode, resultMsg, orderIDs, false);
            }

        }

        // The native Cocos call happens every time, regardless of the listener and duplicate
        // checks above.
        if (IFPlatform.IsCocosPlatform())
            nativeOnPayResult(resultCode, resultMsg);
    }

    /**
     * Until a success is held, each result replaces the buffered one, so the last result wins.
     * Once a success is held, later successes and owned results are appended with commas and
     * failures are dropped. For example, fail, then success(p1,o1), then success(p2,o2), then fail
     * leaves msg "p1,p2" and ids "o1,o2".
     */
    private void RecordRestore(int code, String msg, String orderID) {
        if (restoreCode != IFPayCode.CODE_PAY_SUCCESS) {
            restoreCode = code;
            restoreMsg = msg;
            restoreOrderIds = orderID;
        } else if (code == IFPayCode.CODE_PAY_SUCCESS || code == IFPayCode.CODE_PAY_OWEND) {
            restoreMsg += "," + msg;
            restoreOrderIds += "," + orderID;
        }
    }

    //支付通知
    public native void nativeInit();

    public native void nativeOnPayResult(int resultCode, String resultMsg);

    public native void nativeOnRedemptionSuccess(String redemptionCode, String itemInfo);

    public native void nativeOnRedemptionFailed(String redemptionCode, int errorCode);

}

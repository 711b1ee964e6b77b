/*
 * Runs in-app purchases through WeChat Pay or Alipay and reports each stage to the
 * IFPaymentHandler given at init. pay shows a type picker, and payWithType shows a spinner while
 * requestNetworkSign posts the product data to the pay-sign endpoint. The returned JSON is handed
 * to processWechatPay or processAliPay. The current order ID and IFIapInfo are kept in fields
 * between the request and the result callback, which clears them. initManager must run before
 * getInstance, and the WeChat result arrives either through onWechatPayResponse or, failing that,
 * through the check that onResume starts.
 */
package com.garlavel.pay;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.EnvUtils;
import com.alipay.sdk.app.PayTask;
import com.garlavel.IFBaseUtil;
import com.garlavel.IFDeviceInfoUtil;
import com.garlavel.IFOaidHandler;
import com.garlavel.IFUtil;
import com.garlavel.config.model.IFIapInfo;
import com.garlavel.dialog.IFExitDialog;
import com.garlavel.dialog.IFExitListener;
import com.garlavel.lifecycle.ActivityLifecycleAdapter;
import com.garlavel.lifecycle.ActivityLifecycleManager;
import com.garlavel.network.IFNetworkUtil;
import com.garlavel.pay.handler.IFLoginSuccessListener;
import com.garlavel.pay.handler.IFPaymentHandler;
import com.garlavel.pay.handler.IFRequestHandler;
import com.garlavel.pay.handler.INetSignHandler;
import com.garlavel.pay.handler.IPayTypeListener;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

public class IFChannelPayManager extends ActivityLifecycleAdapter {

    private static final String TAG = "ChannelPayManager.class";
    /**
     * Set once by initManager and never replaced, so getInstance returns null until initManager
     * has run.
     */
    protected static IFChannelPayManager instance = null;

    protected boolean debugMode = false;
    private IFPaymentHandler paymentHandler = null;
    private IFLoginSuccessListener _loginSuccessListener = null;

    /**
     * The order being paid. It is set when the sign request succeeds, read by every result
     * callback, and reset to empty and null once a WeChat or Alipay result is handled.
     */
    private IFIapInfo _processingIapInfo = null;
    private String _processingOrderID = "";


    private Activity context;

    private IWXAPI wxApi = null;
    private ViewGroup androidRootView = null;
    private View indicatorView = null;
    /**
     * Returns the WeChat API object, which initChannelSDK creates. It is null if no instance has
     * been initialized yet.
     */
    public IWXAPI getWxApi(){
        return this.wxApi;
    }

    /**
     * 获取SDK单例
     *
     * @return sdk实例
     */
    public static synchronized IFChannelPayManager getInstance() {
        if (instance == null) {
            Log.e(TAG,"getInstance: failed , you must call this method after initSdk");
            return null;
        }
        return instance;
    }

    /**
     * 初始化SDK
     *
     * @param context activity实例
     */
    public static synchronized void initManager(final Activity context, boolean debugMode, IFPaymentHandler paymentHandler, IFLoginSuccessListener loginSuccessListener) {
        // Later calls are ignored, so the first Activity, debug flag and handlers stay in use for
        // the whole process.
        if (instance == null) {
            instance = new IFChannelPayManager();
            instance.context = context;
            instance.debugMode = debugMode;
            instance.paymentHandler = paymentHandler;
            instance._loginSuccessListener = loginSuccessListener;
            instance.initChannelSDK();
            Log.i("IFPayManager Log", "initSdk--->");
        }
    }

    public void getOAID(IFOaidHandler handler){
        if(handler != null){
            handler.onResult("00000000-0000-0000-0000-000000000000");
        }
    }

    /**
     * Reads the MAC address through IFDeviceInfoUtil, and requestNetworkSign sends this value as
     * deviceId.
     */
    public String getDeviceID(){
        return IFDeviceInfoUtil.getMacAddress(this.context);
    }

    public static void agreedPrivacyPolicy(Activity context) {

    }

    public String getPayChannelNameString(){
        return "garlavel";
    }

    public String getUserID() {
        return "";
    }

    public boolean isUserLogined(){
        return true;
    }

    /**
     * Reports login success to the listener at once, with no account step.
     */
    public void loginAccount(){
        if(_loginSuccessListener != null){
            _loginSuccessListener.onLoginSuccess();
        }
    }
    public void queryUserRealNameState(){

    }
    public void reportChannelOrderComplete(String orderID){

    }
    public String getWechatAppid(){
        return IFUtil.getInstance().getMetaData(context, KEY_Wechat_AppID);
    }
    private String getAlipayAppid(){
        return IFUtil.getInstance().getMetaData(context, KEY_Alipay_AppID);
    }

    private static final String KEY_Wechat_AppID = "wechat_app_id";
    private static final String KEY_Alipay_AppID = "alipay_app_id";
    private static final String KEY_IF_Pay_AppID = "garlavel_pay_app_id";

    /**
     * Registers this object for lifecycle callbacks so onResume can run the WeChat fallback check.
     * The WeChat app ID comes from manifest metadata. The Alipay sandbox is chosen only here, so
     * debugMode must already be true when initManager runs.
     */
    private void initChannelSDK(){
        ActivityLifecycleManager.getInstance().addActivityLifecycleListener(this);

        String wxAppID = getWechatAppid();
        wxApi = WXAPIFactory.createWXAPI(context, wxAppID);
        wxApi.registerApp(wxAppID);

        if(debugMode){
            EnvUtils.setEnv(EnvUtils.EnvEnum.SANDBOX);
        }
    }
    /**
     * Changes only which domain later sign requests use; the Alipay environment chosen in
     * initChannelSDK stays as it was.
     */
    public void setDebugMode(boolean isDebug){
        debugMode = isDebug;
    }

    public String getChannelAppID(){
        return IFUtil.getInstance().getMetaData(context, KEY_IF_Pay_AppID);
    }


    public void exitGame(IFExitListener exitListener){
        IFExitDialog.showExit(context, exitListener);
    }

    /**
     * Dismissing the chooser is reported through onPayRequestGenerateFailure with the product ID,
     * the same callback a failed sign request uses, not as a payment failure.
     */
    public void pay(final IFIapInfo iapInfo){
        PayTypeChooseDialog.showDialog(context,iapInfo,new IPayTypeListener(){
            @Override
            public void onChoosed(IFPayType payType) {
                payWithType(iapInfo, payType);
            }

            @Override
            public void onChooseCanceled() {
                if(paymentHandler != null){
                    paymentHandler.onPayRequestGenerateFailure(iapInfo.getProductID(),"用户取消选择。");
                }
            }
        });


    }
    /**
     * The spinner is removed on both outcomes before any handler is called. On success the order
     * ID and product are stored before dispatch, because the pay methods and their callbacks read
     * them from the fields. Any type other than Wechat, including Alipay_Pcredit, goes to Alipay.
     */
    private void payWithType(final IFIapInfo iapInfo, final IFPayType payType){
        showIndicatorView();
        requestNetworkSign(iapInfo,payType, new INetSignHandler() {
            @Override
            public void onSuccess(JSONObject signJson) {
                removeIndicatorView();
                _processingOrderID = signJson.getString("order");
                if(paymentHandler != null){
                    paymentHandler.onPayRequestGenerateSuccess(_processingOrderID,iapInfo.getProductID());
                }
                _processingIapInfo = iapInfo;
                if(payType.equals(IFPayType.Wechat)){
                    processWechatPay(signJson);
                }else {
                    processAliPay(signJson);
                }
            }
            @Override
            public void onFailure(String errMsg) {
                removeIndicatorView();
                if(paymentHandler != null){
                    paymentHandler.onPayRequestGenerateFailure(iapInfo.getProductID(),errMsg);
                }
            }
        });
    }

    private static final String KEY_SIGN_AppID = "applicationID";
    private static final String KEY_SIGN_PayType = "payType";
    private static final String KEY_SIGN_ProductName = "productName";
    private static final String KEY_SIGN_Description = "productDesc";
    private static final String KEY_SIGN_CHANNEL = "channel";
    private static final String KEY_SIGN_VERSION = "version";
    private static final String KEY_SIGN_Amount = "amount";
    private static final String KEY_SIGN_ProductID = "productId";

    /**
     * Builds a form of string fields and posts it to the Domain or TestDomain string resource plus
     * the paysign path. TestDomain is used whenever debugMode is currently true.
     */
    private void requestNetworkSign(IFIapInfo iapInfo, IFPayType payType, final INetSignHandler handler){
        String url = context.getResources().getString(R.string.Domain) + "garlavel/paysign";
        if(debugMode){
            url = context.getResources().getString(R.string.TestDomain) + "garlavel/paysign";
        }
        getChannelAppID();
        HashMap<String, String> param = new HashMap<>();
        param.put(KEY_SIGN_AppID,getChannelAppID());
        String amount;
        // Alipay receives the price as given, and WeChat receives it in cents. For example, a
        // price of 6.0 is sent as "6.0" for Alipay but as Math.round(600.0), which gives "600",
        // for WeChat; 0.1 becomes 10.000000000000002 and rounds to "10".
        if(payType.equals(IFPayType.Alipay) || payType.equals(IFPayType.Alipay_Pcredit)){
            param.put(KEY_SIGN_CHANNEL,"alipay");
            amount = String.valueOf(iapInfo.getProductPrice());
        }else {
            param.put(KEY_SIGN_CHANNEL,"wechat");
            amount = String.valueOf(Math.round(100*iapInfo.getProductPrice()));
        }
        // The pcredit option also uses the alipay channel and differs only by this extra field.
        if(payType.equals(IFPayType.Alipay_Pcredit)){
            param.put("specified_channel","pcredit");
        }
        param.put(KEY_SIGN_Amount,amount);
        param.put(KEY_SIGN_ProductID,iapInfo.getProductID());
        param.put(KEY_SIGN_ProductName,iapInfo.getProductName());
        param.put(KEY_SIGN_Description,iapInfo.getProductDescription());
        param.put(KEY_SIGN_PayType,payType.getValue());
        param.put("deviceId",getDeviceID());
        param.put(KEY_SIGN_VERSION,IFUtil.getInstance().getVersion(context));

        // The response JSON is passed on unchanged. The caller reads "order" from it, plus either
        // the WeChat request fields or "orderInfo".
        IFNetworkUtil.sendPostRequest(url, param, new IFRequestHandler() {
            @Override
            public void onRequestSuccess(JSONObject resp) {
                if(handler != null){
                    handler.onSuccess(resp);
                }
            }

            @Override
            public void onRequestFailure(int errType, String errMsg) {
                if(handler != null){
                    handler.onFailure(errMsg);
                }
            }
        });

    }
    /**
     * Reports the check as finished at once, with no query made.
     */
    public void queryOrder(){
        paymentHandler.onChannelCheckPayFinished();
    }
    private boolean needCheckWechatPay = false;

    /**
     * A missing WeChat app is reported as a payment failure while the order fields are left set.
     * Otherwise the flag is raised before sending, so that onResume can start a result check if no
     * response arrives first.
     */
    private void processWechatPay(JSONObject jsonObject){
        boolean installed = wxApi.isWXAppInstalled();
        if(!installed){
            paymentHandler.onPaymentFailure(_processingOrderID,_processingIapInfo.getProductID(),"WXApp not Installed");
            return;
        }
        needCheckWechatPay = true;
        PayReq req = new PayReq();
        req.appId= jsonObject.getString("appid");
        req.partnerId= jsonObject.getString("partnerid");
        req.prepayId= jsonObject.getString("prepayid");
        req.packageValue = jsonObject.getString("package");
        req.nonceStr= jsonObject.getString("noncestr");
        req.timeStamp= jsonObject.getString("timestamp");
        req.sign= jsonObject.getString("sign");
        wxApi.sendReq(req);
    }

    /**
     * Meant to be called from outside with the WeChat SDK response. It clears the flag so the
     * onResume fallback does not report the same order again. An empty order ID is only logged and
     * processing goes on. The order fields are cleared even when the response is not a pay
     * command.
     */
    public void onWechatPayResponse(BaseResp baseResp){
        needCheckWechatPay = false;
        if(_processingOrderID.length() < 1){
            Log.e(TAG,"onWechatPayResponse: no Processing order");
        }
        if(baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX){
            Log.d(TAG,"onPayFinish,errCode="+baseResp.errCode);
            //若为-1,错误码原因: 1，签名错误 2，商户号与appid不匹配 3，cpi校验，订单号不匹配
            //扫码成功,点击成功按钮，返回游戏,支付SDK能正确返回支付结果,errorCode为0；
            //扫码成功,点击取消按钮，返回游戏,支付SDK返回错误码-2（用户操作取消）
            //扫码成功,点击返回按钮，返回游戏,支付SDK返回错误码为-2（用户操作取消）
            if(baseResp.errCode != BaseResp.ErrCode.ERR_OK){
                paymentHandler.onPaymentFailure(_processingOrderID,_processingIapInfo.getProductID(),baseResp.errStr);
            }else {
                paymentHandler.onPaymentSuccess(_processingOrderID,_processingIapInfo.getProductID());
            }

        }
        _processingOrderID = "";
        _processingIapInfo = null;
    }

    private static final int SDK_ALIPAY_PAY_FLAG = 1;
    private static final int SDK_ALIPAY_AUTH_FLAG = 2;

    /**
     * payV2 blocks until Alipay returns, so it runs on a new thread. The result map is posted back
     * to mAlipayHandler, which handles it on the looper thread where this Handler was created.
     */
    private void processAliPay(JSONObject jsonObject){
        final String orderInfo = jsonObject.getString("orderInfo");
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(context);
                Map<String, String> result = alipay.payV2(orderInfo,true);

                Message msg = new Message();
                msg.what = SDK_ALIPAY_PAY_FLAG;
                msg.obj = result;
                mAlipayHandler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();

    }
    /**
     * Built with the no-argument constructor, so it binds to the looper of the thread that
     * constructed the manager, normally the one calling initManager.
     */
    private Handler mAlipayHandler = new Handler() {
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_ALIPAY_PAY_FLAG: {
                    // Wraps the raw result map from payV2 so the status code and result text can
                    // be read.
                    AliPayResult payResult = new AliPayResult((Map<String, String>) msg.obj);
                    /**
                     * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                     */
                    String resultInfo = payResult.getResult();// 同步返回需要验证的信息
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
                        paymentHandler.onPaymentSuccess(_processingOrderID,_processingIapInfo.getProductID());
                    } else {
                        // 该笔订单真实的支付结果，需要依赖服务端的异步通知。
                        paymentHandler.onPaymentFailure(_processingOrderID,_processingIapInfo.getProductID(),payResult.getResult());
                    }
                    // Cleared only after the handler has been told, because both calls above read
                    // these fields.
                    _processingOrderID = "";
                    _processingIapInfo = null;
                    break;
                }
                case SDK_ALIPAY_AUTH_FLAG: {
                    AliAuthResult authResult = new AliAuthResult((Map<String, String>) msg.obj, true);
                    String resultStatus = authResult.getResultStatus();

                    // 判断resultStatus 为“9000”且result_code
                    // 为“200”则代表授权成功，具体状态码代表含义可参考授权接口文档
                    if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(authResult.getResultCode(), "200")) {
                    } else {
                        // 其他状态值则为授权失败
                    }
                    break;
                }
                default:
                    break;
            }
        };
    };
    /**
     * Runs when the Activity comes back while a WeChat payment is still unconfirmed. The flag is
     * cleared first so that later resumes do not start the check again. The result comes from
     * IFPayManager, and "user cancelled" is reported for any negative outcome.
     */
    @Override
    public void onResume(){
        if(needCheckWechatPay){
            needCheckWechatPay = false;
            IFPayManager.getInstance().checkWechatPayResult(new IFPayManager.WechatCheckHandler() {
                @Override
                public void onSuccess() {
                    paymentHandler.onPaymentSuccess(_processingOrderID,_processingIapInfo.getProductID());
                }

                @Override
                public void onFailure() {
                    paymentHandler.onPaymentFailure(_processingOrderID,_processingIapInfo.getProductID(),"用户取消!");
                }
            });
        }

    }

    /**
     * Work is posted to the UI thread because the flow can start from any thread. The content root
     * is looked up once and cached. Each call inflates a new overlay and stores it in
     * indicatorView, replacing the previous reference.
     */
    public void showIndicatorView(){
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(androidRootView == null){
                    androidRootView = context.findViewById(android.R.id.content);
                }
                LayoutInflater mInflater=LayoutInflater.from(context);

                // Inflated without a parent and then added as the last child of the content view,
                // so it draws over the existing layout.
                indicatorView = mInflater.inflate(R.layout.activity_indicator,null);
                androidRootView.addView(indicatorView);
                View progress =indicatorView.findViewById(R.id.progressBar);
                RotateAnimation roAni = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);//创建旋转动画对象
                roAni.setDuration(1200);//设置旋转时间
                roAni.setInterpolator(new LinearInterpolator());//设置动画插补器，匀速旋转
                roAni.setRepeatMode(ValueAnimator.RESTART);//设置重复方式
                roAni.setRepeatCount(ValueAnimator.INFINITE);//设置重复次数
                progress.setAnimation(roAni);//设置旋转动画


            }
        });

    }

    /**
     * Acts only on the overlay held in indicatorView, and clears the reference so that a second
     * call does nothing.
     */
    public void removeIndicatorView(){
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(indicatorView != null){
                    View progress =indicatorView.findViewById(R.id.progressBar);
                    progress.clearAnimation();
                    androidRootView.removeView(indicatorView);
                    indicatorView = null;
                }
            }
        });



    }
    /**
     * Opens the app market through IFBaseUtil, using the stored Activity.
     */
    public void gotoUpdate(){
        IFBaseUtil.goToAppMarket(context);
    }
}

/*
 * Connects a Unity game to the pay SDK. Unity calls one shared instance to set up billing, buy,
 * confirm orders, log product events, restore purchases and redeem codes, and the SDK answers
 * through the listener callbacks, which pass results back to Unity by named handler messages. The
 * last successful purchase's comma-joined order and product ids are kept so that later consume and
 * log calls can match them by position. unitySetupBilling must run first, because the callbacks
 * and verifyCDKey use the activity it stores.
 */
package com.garlavel.libmediation;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.garlavel.attribution.IFAttributionManager;
import com.garlavel.config.model.IFIapInfo;
import com.garlavel.libmediation.bridge.Android2Unity;
import com.garlavel.pay.IFPayCode;
import com.garlavel.pay.IFPayManager;
import com.garlavel.pay.handler.IFPayListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class InAppBillingManager implements IFPayListener{

	private Activity mActivity;
    public static final int MANAGED = 0;
    public static final int UNMANAGED  = 1;
    public static final int SUBS = 2;
    private boolean mIsBillingSetuped;
    /**
     * Starts from the stored "noads" preference at setup and becomes true once an ad-removal
     * product is bought or restored.
     */
    public boolean isNoAds=false;
	private List<GarlaVelSku> iFSkusList = new ArrayList<GarlaVelSku>();
    
    class GarlaVelSku{
		public String mSku;
		public int mType;
		public GarlaVelSku(String sku,int type){
			mSku = sku;
			mType = type;
		}
	}

    private static InAppBillingManager mSigleInstance;

    private InAppBillingManager() {
	}

    /**
     * Creates the instance on the first call; every later call returns that same object.
     */
    public static InAppBillingManager instance() {

        if (mSigleInstance == null) {
            synchronized (InAppBillingManager.class) {
                if (mSigleInstance == null) {
                    mSigleInstance = new InAppBillingManager();
                }
            }
        }

        return mSigleInstance;
    }

    public void unitySetupBilling(final Activity unityActivity, String key) {
    	
    	// The flag is read here, before the SDK is initialised, so Unity can query it right away.
    	isNoAds = unityActivity.getPreferences(Context.MODE_PRIVATE).getBoolean("noads", false);
    	// Initialisation is posted to the UI thread and may run after this method returns, while
    	// setup below stores the activity at once.
    	unityActivity.runOnUiThread(new Runnable(){
			public void run() {
				IFPayManager.initSdk(
						unityActivity, 
						InAppBillingManager.this, 
						IFAccountManager.getInstance(), 
						false
				);
			}});
    	
    	setup(unityActivity,null);
    }

	public void setup(Activity activity, String[] key) {
		mActivity = activity;
    }
	
    public void purchaseInApp(String key) {
    	// resume flag: purchase
    	SDKLauncher.mResumeFLag = SDKLauncher.RESUME_PURCHASE;
    	IFPayManager.getInstance().pay(key);
    }

    /**
     * Does nothing before the first successful purchase, since the id starts empty; each
     * comma-separated id is reported complete on its own.
     */
    public void consumeOrder() {
		if (mLastOrderId != null && !mLastOrderId.isEmpty()) {
			String[] orderIds = mLastOrderId.split(",");
			for (int i = 0; i < orderIds.length; ++i) {
				IFPayManager.getInstance().reportOrderComplete(orderIds[i]);
			}
		}
    }
    
    public void logProductInfo(int majorCmd, String subCmd, String msg){
    	
        String yfBid = IFAccountManager.getInstance().getYiFanBid();
        String deviceId =  IFPayManager.getInstance().getDeviceID();
    	// Commands above 2 are logged without an order; lower ones must match a product from the
    	// last purchase.
    	if(majorCmd > 2){
    		IFPayManager.getInstance().doLogEvent(majorCmd, subCmd, "", msg, yfBid, deviceId);
    	}else{
        	if(mLastOrderId.length() < 1 || mLastProductId.length() < 1){
        		return;
        	}
        	
        	// The two lists are paired by position: orders "A,B", products "p1,p2" and subCmd "p2"
        	// give index 1, so "p2" is logged with order "B".
        	List<String> orderIdList = Arrays.asList(mLastOrderId.split(","));
        	List<String> productIdList = Arrays.asList(mLastProductId.split(","));
        	int subCmdIndex = productIdList.indexOf(subCmd);
        	// A product that is not in the last purchase has no order to log.
        	if(subCmdIndex < 0){
        		return;
        	}
        	IFPayManager.getInstance().doLogEvent(majorCmd, productIdList.get(subCmdIndex), orderIdList.get(subCmdIndex), msg, yfBid, deviceId);
    	}
    }
    
    /**
	 * 查询历史订单&&查询是否有未消耗订单
	 */
	public void restorePurchase() {
		// Results come back through onPayResult, as owned products or as a failure with isRestore
		// set.
		IFPayManager.getInstance().checkPay();
	}

	public void queryHistoryOrders() {
		
	}
	
	public void queryPurchase() {
		
	}

	private String mLastOrderId = "";
	private String mLastProductId = "";
	@Override
	public void onPayResult(int eventCode, String message, String orderId, boolean isRestore) {
		// Tells Unity whether a positive result came from a restore.
		String result = isRestore ? "yes" : "no";
		switch (eventCode){
			// purchase
			case IFPayCode.CODE_PAY_SUCCESS:
				// Kept for consumeOrder and logProductInfo; a new success replaces the previous
				// ids.
				mLastOrderId = orderId;
				mLastProductId = message;
				Android2Unity.instance().callUnity3D("HandleIABPositive", message, result);
				String[] pids = message.split(",");
				for(String pid : pids) {
					boolean sendPurchase = true;
					if(pid.contains("noads") || pid.contains("removeads")) {
						isNoAds = true;
						SharedPreferences sp = mActivity.getPreferences(Context.MODE_PRIVATE);
						SharedPreferences.Editor edtor = sp.edit();
						// If the preference was already set, the attribution event is skipped, so
						// ad removal is reported only the first time it is recorded here.
						sendPurchase = !sp.getBoolean("noads", false);
						edtor.putBoolean("noads", true);
						edtor.apply();
					}
					
					if(sendPurchase) {
						IFIapInfo iapInfo = IFPayManager.getInstance().getIapInfo(pid);
						if (iapInfo != null) {//计费点配置表中有值
							// Price in whole cents, rounded: 1.5 becomes "150", 4.99 becomes "499".
							String value = Integer.toString(Math.round(iapInfo.getProductPrice()*100));
							// Each product is sent with the whole orderId string, even when
							// several products share one result.
							IFAttributionManager.getInstance(mActivity.getApplicationContext()).sendPurchaseEvent(orderId, value, pid, iapInfo.getProductName());
						}
					}
				}
				
				break;
			// restore failed
			case IFPayCode.CODE_PAY_FAIL:
				// Restore failures go through a separate bridge call so Unity can tell them apart
				// from a failed purchase.
				if(isRestore) {
					Android2Unity.instance().callUnity3DRestoreFailed("HandleIABNegative");
				}else {
					Android2Unity.instance().callUnity3D("HandleIABNegative");
				}
				break;
			// restore succeeded
			case IFPayCode.CODE_PAY_OWEND:
				// Owned products are always reported as restored and send no attribution event.
				Android2Unity.instance().callUnity3D("HandleIABPositive", message, "yes");
				if(message.contains("noads") || message.contains("removeads")) {
					isNoAds = true;
					SharedPreferences sp = mActivity.getPreferences(Context.MODE_PRIVATE);
					SharedPreferences.Editor edtor = sp.edit();
					edtor.putBoolean("noads", true);
					edtor.apply();
				}
				break;
		}
	}
	
	public void verifyCDKey(String cdkey) {
		// The network is checked before the SDK is called; failure code 6001 means offline and
		// 9000 means a null or empty code, and SDK results arrive through onRedemptionSuccess and
		// onRedemptionFailed.
		if(!checkNet(mActivity)){
			// no network
			onVerifyFailed(cdkey, 6001);
			return;
		}
		
		if(cdkey != null && !cdkey.isEmpty()) {
			IFPayManager.getInstance().useRedemptionCode(cdkey);
		}else {
			// empty cdkey
			onVerifyFailed(cdkey, 9000);
		}
	}
	
	/**
	 * 判断是否是网络连接
	 * @param context 上下文
	 */
	public boolean checkNet(Context context) {
		boolean mobileConnection = isMobileConnection(context);   //判断是否有数据连接
		boolean wifiConnection = isWIFIConnection(context);    //判断是否是wifi连网

		// Only mobile data or Wi-Fi count, so any other connection type is treated as offline.
		return mobileConnection || wifiConnection;
	}
	
	/**
	 * 判断是否有数据连接
	 * @param context 上下文
	 */
	public boolean isMobileConnection(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if(networkInfo != null && networkInfo.isConnected()) {
			return true;
		}
		return false;
	}
	
	/**
	 * 判断是否有wifi连接
	 * @param context 上下文
	 */
	public boolean isWIFIConnection(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if(networkInfo != null && networkInfo.isConnected()) {
			return true;
		}
		return false;
	}

	@Override
	public void onGetRealNameInfoSucceed(boolean success, int age) {
		// 实名认证响应回调
		
	}

	@Override
	public void onGetRealNameInfoFailed() {
		
	}

	@Override
	public void onRedemptionSuccess(String cdkey, String type) {
		onVerifySuccess(cdkey, type);
	}

	@Override
	public void onRedemptionFailed(String cdkey, int errorCode) {
		onVerifyFailed(cdkey, errorCode);
	}
	
	/**
	 * jItem must be JSON object text; if parsing fails, the stack trace is printed and Unity
	 * receives no message.
	 */
	public void onVerifySuccess(String cdkey, String jItem) {
		
		try {
			JSONObject rst = new JSONObject();
			JSONObject itemo = new JSONObject(jItem);
			
			rst.put("cdkey", cdkey);
			rst.put("type", itemo);
			
            Android2Unity.instance().callUnity3D("HandleCDKEYSuccess", rst);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * With a null cdkey, org.json's put drops the key, so Unity receives only {"errorCode":9000}.
	 */
	public void onVerifyFailed(String cdkey, int errorCode) {
		try {
			JSONObject rst = new JSONObject();
			rst.put("cdkey", cdkey);
			rst.put("errorCode", errorCode);
			Android2Unity.instance().callUnity3D("HandleCDKeyFailed", rst);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Linear search returning the first entry with an equal SKU, or null when none matches.
	 */
	private GarlaVelSku getGarlaVelSku(String sku){
		for(GarlaVelSku item : iFSkusList) {
			if(item.mSku.equals(sku)){
				return item;
			}
		}
		return null;
	}
}

/*
 * Loads the app config and keeps an estimate of server time. init starts a one-second timer that
 * advances serverTimeMillis and asks IFTimeUtil for the server time to reset it. It then reads
 * localAdsConfig.json from assets; only if that asset is absent does it fetch from the CDN. A
 * failed fetch falls back to the copy cached in IFUserDefault, and with no cached copy the fetch
 * is retried up to three times. Whichever source succeeds builds an IFAppConfig, marks the config
 * prepared and notifies listeners, so a listener must be added before init to hear the asset load.
 */
package com.garlavel.config;

import android.content.Context;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.garlavel.IFUtil;
import com.garlavel.config.model.IFAppConfig;
import com.garlavel.network.IFNetworkManager;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class IFConfigManager {

    protected static IFConfigManager instance = null;
    protected Context context = null;
    protected IFAppConfig configModel = null;
    private ArrayList<IFRemoteConfigListener> configListeners = new ArrayList<IFRemoteConfigListener>();
    /**
     * Starts at device time and is corrected once the server answers; writes happen under the
     * instance lock.
     */
    public volatile long serverTimeMillis = System.currentTimeMillis();

    /**
     * Never reset, so the three retries are shared by the whole process lifetime.
     */
    private int fetchRetryCount = 0;
    private boolean mIsConfigPrepared = false;

    Timer refreshtimer = null;
    TimerTask timerTask = null;

    private static final String garlavel_server_timer_url = "https://api.studio.example/timer/now";

    public static IFConfigManager getInstance() {
        if (instance == null) {
            instance = new IFConfigManager();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context;
        // A repeated init cancels the old timer; otherwise two timers would both add a second each
        // tick.
        if (timerTask != null) {
            refreshtimer.cancel();
            timerTask.cancel();

            timerTask = null;
            refreshtimer = null;
        }

        refreshtimer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // Locked with the server time update, so neither a tick nor the update is lost.
                synchronized (IFConfigManager.this) {
                    serverTimeMillis += 1000;
                }
            }
        };

        // A delay of 0 makes the first increment run at once, so the estimate starts about one
        // second ahead.
        refreshtimer.schedule(timerTask, 0, 1000);

        // The result is discarded; fetchAppConfig reads this meta-data itself.
        IFUtil.getInstance().getMetaData(context, IFConfigDebug);


        IFTimeUtil.fetchGarlaVelServerTimeMillis(context, new IFTimeUtil.IFTimeFetchListener() {
            @Override
            public void onResponse(long timeMillis) {
                // Zero is taken as a failed fetch, and the local estimate keeps ticking.
                if (timeMillis != 0) {
                    synchronized (IFConfigManager.this) {
                        serverTimeMillis = timeMillis;
                    }
                }
            }
        });

        IFAdsConfigManager.getInstance().setContext(context);

        try {
            String result    = "";
            // A missing asset throws FileNotFoundException and leads to the remote fetch. Any
            // other failure is only printed, which leaves the config unprepared and no listener
            // called.
            InputStreamReader inputReader = new InputStreamReader(context.getResources().getAssets().open("localAdsConfig.json"));
            BufferedReader  bufReader = new BufferedReader(inputReader);
            String line = "";
            while((line = bufReader.readLine()) != null)
                result += line + "\n";

            inputReader.close();

            configModel = new IFAppConfig(result);
            mIsConfigPrepared = true;
            for (IFRemoteConfigListener listener : configListeners) {
                if (listener != null) {
                    listener.onResponse();
                }
            }
        } catch (FileNotFoundException e) {
            fetchAppConfig();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public IFAppConfig getConfigModel() {
        return configModel;
    }

    public void addListener(IFRemoteConfigListener listener) {
        this.configListeners.add(listener);
    }

    public void removeListener(IFRemoteConfigListener listener) {
        this.configListeners.remove(listener);
    }

    protected static String IFConfigDebug = "is_ifconfig_debug";


    public boolean isConfigPrepared() {
        return mIsConfigPrepared;
    }

    /**
     * Each fetch goes through the process-wide queue of IFNetworkManager.
     */
    public void fetchAppConfig() {
        RequestQueue queue = IFNetworkManager.getInstance(context).getRequestQueue();
        String url = "https://cdn.api.studio.example/app/appid/" + context.getPackageName() + ".json";
        String metaDataDebug = IFUtil.getInstance().getMetaData(context, IFConfigDebug);
        if ((metaDataDebug != null) && metaDataDebug.equals("true")) {
            // Appends "?v=1" followed by the current milliseconds (123 gives "?v=1123"), so each
            // debug fetch has a distinct URL.
            url = url + "?v=1" + Long.valueOf(System.currentTimeMillis()).toString();
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    String appConfig = response.getString(IFConfigKey.APP_CONFIG);
                    // The raw text is cached before parsing, so that fetchLocalAppConfig can use
                    // it after a later failed fetch.
                    IFUserDefault.getInstance(context).setStringForKey(IFConfigKey.APP_CONFIG, appConfig);
                    configModel = new IFAppConfig(appConfig);
                    if (configModel != null) {
                        mIsConfigPrepared = true;
                        for (IFRemoteConfigListener listener : configListeners) {
                            if (listener != null) {
                                listener.onResponse();
                            }
                        }
                    } else {
                        fetchLocalAppConfig();
                    }
                } catch (JSONException e) {
                    // Raised when the response lacks the app_config field; the cached copy is used
                    // instead.
                    e.printStackTrace();
                    Log.e("IFConfigManager解析数据失败", e.getMessage());
                    fetchLocalAppConfig();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("IFConfigManager", error.getMessage(), error);
                // A network failure also falls back to the cached copy.
                fetchLocalAppConfig();
            }
        });

        queue.add(jsonObjectRequest);

    }

    public void fetchLocalAppConfig() {
        String markup = IFUserDefault.getInstance(context).getStringForKey(IFConfigKey.APP_CONFIG, "");
        if (markup.isEmpty()) {
            // onError fires only on the first empty-cache fallback. With no cache and the CDN
            // down, the first failure reports the error and refetches (count 1), the next two
            // failures refetch (count 2, then 3), and the fourth stops, for four requests in
            // total.
            if (fetchRetryCount == 0 && configListeners.size() > 0) {
                for (IFRemoteConfigListener listener : configListeners) {
                    if (listener != null) {
                        listener.onError("获取本地配置失败");
                    }
                }
            }
            if (fetchRetryCount < 3) {
                fetchAppConfig();
                fetchRetryCount++;
            }

            return;
        }
        configModel = new IFAppConfig(markup);
        mIsConfigPrepared = true;
        for (IFRemoteConfigListener listener : configListeners) {
            if (listener != null) {
                listener.onResponse();
            }
        }

    }

    public <T> T getConfigValueByKey(String key, Class<T> classOfT) {
        // Until a config is loaded, every lookup returns null and the getters below use their
        // defaults.
        if (configModel == null) {
            return null;
        }
        return configModel.getConfitValueByKey(key, classOfT);
    }


    public boolean getSwitchState(String key) {
        Boolean isOpen = getConfigValueByKey(key, Boolean.class);
        // A null value counts as closed, so an unloaded config turns every switch off.
        return isOpen != null ? isOpen.booleanValue() : false;
    }

    public int getRewardAdsMaxDisplayCount() {
        Integer value = getInstance().getConfigValueByKey(IFConfigKey.MAX_REWARD_PER_DAY, Integer.class);
        // A missing key means no daily cap.
        return (value != null) ? value.intValue() : Integer.MAX_VALUE;
    }

    //广告总开关是否打开
    public boolean isAdSwitchOpen() {
        return getSwitchState(IFConfigKey.ADS_SWITCH);
    }

    // 获取版本引导分发点版本号
    public int getCurrentControlVersionNumber() {
        Integer controlVersionValue = getConfigValueByKey(IFConfigKey.CONTROL_VERSION_KEY, Integer.class);

        // Defaults to 10000 when missing, so the TOUTIAO version rule in IFAdsConfigManager then
        // closes that channel only for version codes of 10000 or more.
        return (controlVersionValue != null) ? controlVersionValue.intValue() : 10000;
    }

    //当前包版本号
    public int getCurrentVersionNumber() {
        // Uses the context from init, so init must have run first.
        return IFUtil.getInstance().getVersionCode(context);
    }
}

/*
 * Holds the product table keyed by product id. init parses a JSON array into a new map and swaps
 * it in whole. getIapInfoByProductId reruns init from the remote "iap_config" whenever the app
 * config is prepared, so on every lookup the remote list overrides the bundled one. The only state
 * is iapInfoMap, which is replaced rather than edited.
 */
package com.garlavel.config;

import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garlavel.config.model.IFIapInfo;

import java.util.HashMap;

/**
 * 内购商品配置：商品列表来自 iapConfig.json（init），应用配置准备完成后来自其 "iap_config"。
 * Both hold a JSON array of products: {"id", "name", "description", "price", "managed"}.
 */
public class IFIapConfigManager {
    private static final String TAG = "IFIapConfigManager";

    protected static IFIapConfigManager instance = null;
    protected HashMap<String, IFIapInfo> iapInfoMap = new HashMap<String, IFIapInfo>();

    public static IFIapConfigManager getInstance() {
        if (instance == null) {
            instance = new IFIapConfigManager();
        }
        return instance;
    }

    /**
     * Replaces the product list with the products of the given JSON array. Text that is no JSON
     * array leaves the list empty.
     */
    public void init(String iapConfig) {
        // The new map is assigned only after the loop, so old and new products never mix; an error
        // midway keeps only the products read before it.
        HashMap<String, IFIapInfo> products = new HashMap<String, IFIapInfo>();
        try {
            JSONArray productArray = JSONArray.parseArray(iapConfig);
            if (productArray != null) {
                for (int i = 0; i < productArray.size(); i++) {
                    JSONObject product = productArray.getJSONObject(i);
                    // Entries without an id are skipped; when an id repeats, the last entry in the
                    // array wins.
                    if (product == null || product.getString("id") == null) {
                        continue;
                    }

                    String productId = product.getString("id");
                    String name = product.getString("name");
                    String description = product.getString("description");
                    Float price = product.getFloat("price");
                    Boolean managed = product.getBoolean("managed");

                    // Missing fields get defaults of empty strings, price 0 and managed false:
                    // {"id":"a"} yields a product named "" that costs 0.
                    products.put(productId, new IFIapInfo(productId,
                            name != null ? name : "",
                            description != null ? description : "",
                            price != null ? price.floatValue() : 0,
                            managed != null ? managed.booleanValue() : false));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "parse iap config failed: " + e.getMessage());
        }
        iapInfoMap = products;
    }

    /**
     * Once the app config is prepared, its "iap_config" is read afresh; without it the products of
     * the last init are used. Returns null for an unknown product id.
     */
    public IFIapInfo getIapInfoByProductId(String productId) {
        if (IFConfigManager.getInstance().isConfigPrepared()) {
            // The list is re-parsed on every lookup, so each call costs one full parse of the
            // product list.
            String iapConfig = IFConfigManager.getInstance().getConfigValueByKey(IFConfigKey.IAP_CONFIG, String.class);
            if (iapConfig != null) {
                init(iapConfig);
            }
        }

        return iapInfoMap.get(productId);
    }
}

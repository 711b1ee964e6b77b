/*
 * Builds storage API request URLs. Each Action holds the endpoint segment the server expects, and
 * getUrl appends it to one of two base URLs chosen by d.d().h().
 */
package com.zenratra.storage.a;

import com.zenratra.auth.YFAuthAgent;
import com.zenratra.utils.DLog;

/**
 * API 接口
 */
public class StorageApi {
    /**
     * Some constants share a description but map to different endpoint strings, and only those
     * strings reach the URL.
     */
    public enum Action {
        //设置用户分区
        SETLABEL("setLabel"),
        //根据存档id获取统一id
        GETUIDBYSID("getuidbysid"),
        //判断存档是否存在
        ARCBYSID("existarcbysid"),
        //判断存档是否存在
        OLD_ARCBYSID("existarcverbysid"),
        //根据统一id获取存档id
        GETSIDBYUID("getsidbyuid"),
        //根据存档id获取存档内容
        OLDARCFET("fetbysid"),
        //询问存档版本
        GETVER("getver"),
        //上传存档数据
        UPDATE("update"),
        //获取存档数据
        FETCH_V("fetch"),
        //删除存档
        DELETE_V("delete");

        private final String name;

        Action(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public static String getApiVersion() {
        return "2.0";
    }

    public static String getUrl(Action action) {
        String url;

        // A false h() selects the international base and a true one the domestic base, so UPDATE
        // yields either base followed by update. The logged isInLanda value does not affect the
        // choice.
        if (!d.d().h()) {
            if (DLog.isDebug()) {
                DLog.d("getUrlAction 当前是国外地址 ：" + YFAuthAgent.isInLanda());
            }
            url = "https://ass.intl-storage.example/v2/";
        } else {
            if (DLog.isDebug()) {
                DLog.d("getUrlAction 当前是国内地址 ：" + YFAuthAgent.isInLanda());
            }
            url = "https://ass.cn-storage.example/v2/";
        }

        url += action.getName();
        return url;
    }
}

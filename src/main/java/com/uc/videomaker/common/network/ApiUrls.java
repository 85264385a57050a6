package com.uc.videomaker.common.network;

import com.uc.videomaker.common.device.DeviceInfo;

/**
 * 请求地址定义
 */

public class ApiUrls {

    public static String buildApiUrl(String endPoint) {
        String url;
        if (DeviceInfo.debug) {
            url = "http://api-test.example";
        } else {
            url = "http://api.example";
        }
        return url + endPoint;
    }

    /**
     * 日志接口
     */
    public static String getLogUrl() {
        if (DeviceInfo.debug) {
            return "http://log-test.example/gateway/v1/wuji/app/log";
        } else {
            return "http://log.example/gateway/v1/wuji/app/log";
        }
    }
}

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
        return local(url) + endPoint;
    }

    /**
     * 日志接口
     */
    public static String getLogUrl() {
        if (DeviceInfo.debug) {
            return local("http://log-test.example/gateway/v1/wuji/app/log");
        } else {
            return local("http://log.example/gateway/v1/wuji/app/log");
        }
    }

    /**
     * The system property videomaker.server (e.g. http://localhost:8080) replaces the scheme and
     * host of the code's URLs, so tests and the start talk to the local server; unset, the URLs
     * stay as they are.
     */
    private static String local(String url) {
        String server = System.getProperty("videomaker.server");
        if (server == null) {
            return url;
        }
        int path = url.indexOf('/', "http://".length());
        return server + (path < 0 ? "" : url.substring(path));
    }
}

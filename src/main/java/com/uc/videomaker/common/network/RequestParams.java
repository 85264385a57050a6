/*
 * Holds request parameters in key order and adds a fixed set of device and app fields before use.
 * POST bodies use getSignedParams, which adds an MD5 sign computed over the sorted plain query
 * string joined with a key. GET URLs use buildUrl, which percent-encodes the merged parameters
 * into a query string.
 */
package com.uc.videomaker.common.network;

import android.os.Build;

import com.uc.videomaker.base.VideoMakerApplication;
import com.uc.videomaker.common.device.DeviceInfo;
import com.uc.videomaker.utils.crypto.Md5Util;
import com.uc.videomaker.utils.network.NetworkUtils;
import com.uc.videomaker.utils.screen.ScreenUtils;
import com.elverix.falcon2.Falcon;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Http请求参数
 */
public class RequestParams {
    /**
     * A TreeMap keeps keys sorted, so the signed string is the same for the same parameters
     * regardless of put order.
     */
    private Map<String, String> params;

    public RequestParams() {
        params = new TreeMap<>();
    }

    public void put(String key, String value) {
        params.put(key, value);
    }

    public String buildUrl(String url) {
        String queryStr = buildEncodedQueryString();
        if (!url.contains("?")) {
            return url + "?" + queryStr;
        }
        return url + "&" + queryStr;
    }

    public Map<String, String> getSignedParams() {
        // Signs first, then stores the sign in params and returns a sorted copy, so the sign is
        // not part of the string signed on this call.
        String sign = sign();
        params.put("sign", sign);
        return new TreeMap<>(params);
    }

    private String sign() {
        String queryStr = buildQueryString();
        String key = "SIGN_KEY_PLACEHOLDER";
        return Md5Util.md5(queryStr + "&" + key);
    }

    private String buildQueryString() {
        Map<String, String> commonParams = commonParams();
        // Caller values win over common ones, because common fields are overwritten by params
        // before being merged back; put("appid", "x") keeps "x". Since params keeps the merged
        // values, later calls also keep the first uuid.
        commonParams.putAll(params);
        params.putAll(commonParams);

        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entrySet : params.entrySet()) {
            builder.append(entrySet.getKey());
            builder.append("=");
            builder.append(entrySet.getValue());
            builder.append("&");
        }
        // The common fields guarantee at least one entry, so removing the trailing "&" never hits
        // an empty builder.
        builder.deleteCharAt(builder.length() - 1);
        return builder.toString();
    }

    private String buildEncodedQueryString() {
        // Called only for its merging side effect; the unencoded string is discarded.
        buildQueryString();
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entrySet : params.entrySet()) {
            builder.append(encode(entrySet.getKey()));
            builder.append("=");
            builder.append(encode(entrySet.getValue()));
            builder.append("&");
        }
        builder.deleteCharAt(builder.length() - 1);
        return builder.toString();
    }

    private static String encode(String value) {
        try {
            // String.valueOf turns a null value into "null". UTF-8 is a charset every Java
            // platform must support, so the fallback is not expected to run.
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return String.valueOf(value);
        }
    }

    /**
     * Built fresh on each call with a new random uuid; the screen size is formatted as width x
     * height, for example "1080x1920".
     */
    private Map<String, String> commonParams() {
        Map<String, String> params = new HashMap<>();
        params.put("uuid", String.valueOf(UUID.randomUUID()));
        params.put("appver", DeviceInfo.getAppVer());
        params.put("appid", DeviceInfo.getAppId());
        params.put("network_type", String.valueOf(NetworkUtils.getNetworkType(VideoMakerApplication.getContext())));
        params.put("osver", String.valueOf(Build.VERSION.SDK_INT));
        params.put("gid", DeviceInfo.getGaid());
        params.put("android_id", DeviceInfo.getAndroidId());
        params.put("ds", DeviceInfo.getUtdid());
        params.put("ss", ScreenUtils.getScreenWidth() + "x" + ScreenUtils.getScreenHeight());
        params.put("mi", Build.MODEL);
        params.put("falcon_ver", String.valueOf(Falcon.getVersionCode()));
        return params;
    }
}

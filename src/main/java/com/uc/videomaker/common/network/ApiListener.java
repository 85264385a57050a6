/*
 * Receives the outcome of an API request, with the caller's extras map handed back as given.
 */
package com.uc.videomaker.common.network;

import java.util.Map;

/**
 * 业务回调接口
 */
public interface ApiListener {
    void onSuccess(String data, int next, Map<String, Object> extras);

    void onFailure(int status, Exception e, Map<String, Object> extras);
}

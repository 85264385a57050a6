/*
 * Transport-level result: either the raw response body, or an HTTP code (-1 for I/O failures) with
 * the cause.
 */
package com.uc.videomaker.common.network;

interface HttpCallback {
    void onSuccess(String data);

    void onFailure(int status, Exception e);
}

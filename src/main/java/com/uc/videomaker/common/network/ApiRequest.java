/*
 * Describes one API call and turns its HTTP result into a business result. The builder checks the
 * method and URL and, for the log URL, yields a StatusApiRequest instead. start sends the call
 * through HttpClient, whose callbacks land in onSuccess or onFailure, which subclasses override. A
 * normal response must carry status "1" and a data field that AesDecryptor.decrypt turns into JSON
 * holding the output string and the next value for the listener.
 */
package com.uc.videomaker.common.network;

import android.text.TextUtils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.uc.videomaker.utils.crypto.AesDecryptor;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Http请求
 */

public class ApiRequest {
    // 0: GET, 1: POST
    private int method;
    private String url;
    private RequestParams params;
    ApiListener listener;
    Map<String, Object> extras;

    ApiRequest(ApiRequestBuilder builder) {
        this.method = builder.method;
        this.url = builder.url;
        this.params = builder.params;
        this.listener = builder.listener;
        this.extras = builder.extras;
    }

    /**
     * A method other than 0 or 1 sends nothing and fires no callback; this includes the builder
     * default -1 when setMethod is never called.
     */
    public void start() {
        if (this.method == 0) {
            HttpClient.getRequest(this.url, this.params, new HttpCallback() {
                @Override
                public void onSuccess(String response) {
                    ApiRequest.this.onSuccess(response);
                }

                @Override
                public void onFailure(int status, Exception e) {
                    ApiRequest.this.onFailure(status, e);
                }
            });
        } else if (this.method == 1) {
            HttpClient.postRequest(this.url, this.params, new HttpCallback() {
                @Override
                public void onSuccess(String response) {
                    ApiRequest.this.onSuccess(response);
                }

                @Override
                public void onFailure(int status, Exception e) {
                    ApiRequest.this.onFailure(status, e);
                }
            });
        }
    }

    /**
     * Any exception from extraction, parsing or the listener's own onSuccess is logged and
     * reported as onFailure with status -1, so a listener that throws also receives a failure.
     * Example: a response with status "1" whose data decrypts to {"next":2,"output":"abc"} calls
     * onSuccess("abc", 2, extras).
     */
    protected void onSuccess(String response) {
        try {
            String data = extractData(response);
            ApiResponse ar = parseResponse(data);
            listener.onSuccess(ar.output, ar.next, extras);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            listener.onFailure(-1, e, extras);
        }
    }

    protected void onFailure(int status, Exception e) {
        listener.onFailure(status, e, extras);
    }

    /**
     * Rejects any status other than the string "1", including a missing one. A decrypt result that
     * is null or empty is rejected as invalid.
     */
    private String extractData(String response) throws JSONException {
        JSONObject respJson = new JSONObject(response);
        String status = respJson.optString("status");
        if (!"1".equals(status)) {
            throw new RuntimeException("status is " + status);
        }
        String data = respJson.optString("data");
        data = AesDecryptor.decrypt(data);
        if (TextUtils.isEmpty(data)) {
            throw new RuntimeException("data is invalid");
        }
        return data;
    }

    /**
     * optInt and optString supply defaults when next or output is missing, so only data that is
     * not a JSON object throws here.
     */
    private ApiResponse parseResponse(String data) throws JSONException {
        JSONObject dataJson = new JSONObject(data);
        int next = dataJson.optInt("next");
        String output = dataJson.optString("output");
        ApiResponse ar = new ApiResponse();
        ar.next = next;
        ar.output = output;
        return ar;
    }

    private class ApiResponse {
        int next;
        String output;
    }

    /**
     * Collects request settings. setMethod and setUrl validate eagerly and throw RuntimeException
     * on bad input; params, listener and extras are taken as given.
     */
    public static class ApiRequestBuilder {
        private int method = -1;
        private String url = "";
        private RequestParams params;
        private ApiListener listener;
        private Map<String, Object> extras;

        public ApiRequestBuilder() {

        }

        public ApiRequestBuilder setMethod(int method) {
            if (method != 0 && method != 1) {
                throw new RuntimeException("method must be get or post but now is " + method);
            }
            this.method = method;
            return this;
        }

        public ApiRequestBuilder setUrl(String url) {
            if (TextUtils.isEmpty(url)) {
                throw new RuntimeException("request url must not be empty");
            }
            this.url = url;
            return this;
        }

        public ApiRequestBuilder setParams(RequestParams params) {
            this.params = params;
            return this;
        }

        public ApiRequestBuilder setListener(ApiListener listener) {
            this.listener = listener;
            return this;
        }

        public ApiRequestBuilder setExtras(Map<String, Object> extras) {
            this.extras = extras;
            return this;
        }

        /**
         * Requests to the log URL get StatusApiRequest, which checks only the top-level status and
         * skips decryption. The comparison is an exact string match, so a URL built any other way
         * gets the plain request.
         */
        public ApiRequest build() {
            if (url.equals(ApiUrls.getLogUrl())) {
                return new StatusApiRequest(this);
            }
            return new ApiRequest(this);
        }
    }
}

/*
 * Sends form POST and query-string GET requests asynchronously on one shared OkHttp client, then
 * hands each outcome to an HttpCallback. A successful reply with a readable body yields the body
 * text. I/O errors yield status -1, while non-2xx replies and unreadable bodies yield the HTTP
 * code with the response message. Every callback is posted through DelayedExecutor rather than run
 * directly on OkHttp's callback thread.
 */
package com.uc.videomaker.common.network;

import android.util.Log;

import com.uc.videomaker.utils.thread.executor.DelayedExecutor;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Http请求客户端
 */

class HttpClient {
    /**
     * Built once when the class loads, with 20 s connect and 30 s read and write timeouts, and
     * shared by every request so connections are pooled.
     */
    private static OkHttpClient client;

    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(20, TimeUnit.SECONDS);
        builder.readTimeout(30, TimeUnit.SECONDS);
        builder.writeTimeout(30, TimeUnit.SECONDS);
        client = builder.build();
    }

    /**
     * params must be non-null. Its signed map, including the sign entry, becomes the form fields
     * in key order.
     */
    public static void postRequest(String url, final RequestParams params, final HttpCallback callback) {
        FormBody.Builder formBuilder = new FormBody.Builder();
        Set<Map.Entry<String, String>> entrySet = params.getSignedParams().entrySet();
        for (Map.Entry<String, String> item : entrySet) {
            formBuilder.add(item.getKey(), item.getValue());
        }
        Request request = new Request.Builder().url(url).post(formBuilder.build()).build();
        Log.d("OkHttpClientProxy", "submitPostRequest url = " + url);
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                notifyFailure(-1, e, callback);
            }

            @Override
            public void onResponse(Call call, final Response response) {
                handleResponse(response, callback);
            }
        });
    }

    /**
     * params must be non-null; RequestParams.buildUrl appends the query to url, and the request
     * goes out as a GET without a body.
     */
    public static void getRequest(String url, final RequestParams requestParams, final HttpCallback callback) {
        String paramUrl = requestParams.buildUrl(url);
        Log.d("OKHttp", "submitRequest paramUrl = " + paramUrl);
        Request request = new Request.Builder().url(paramUrl).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                notifyFailure(-1, e, callback);
            }

            @Override
            public void onResponse(Call call, final Response response) {
                handleResponse(response, callback);
            }

        });
    }

    /**
     * isSuccessful covers status codes 200 to 299.
     */
    private static void handleResponse(Response response, final HttpCallback callback) {
        if (response.isSuccessful()) {
            try {
                // string() reads and closes the body here, before the hand-off, so the posted task
                // only carries text.
                final String body = response.body().string();
                DelayedExecutor.post(2, new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onSuccess(body);
                        }
                    }
                });
            } catch (Exception e) {
                // body读取时的异常在此捕获，往上层返回
                notifyFailure(response.code(), new RuntimeException(response.message()), callback);
            }
        } else {
            notifyFailure(response.code(), new RuntimeException(response.message()), callback);
            // The body is closed to release the connection, since nothing else reads it on this
            // path.
            response.body().close();
        }
    }

    /**
     * A null callback is tolerated; the posted task then does nothing.
     */
    private static void notifyFailure(final int code, final Exception e, final HttpCallback callback) {
        DelayedExecutor.post(2, new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onFailure(code, e);
                }
            }
        });
    }
}

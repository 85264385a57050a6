/*
 * Handles requests to the log endpoint. Success needs only a top-level status of "1" and passes
 * the raw response to the listener with next fixed at 0. Anything else, including unparseable
 * JSON, becomes a failure with status -1. Transport failures pass through unchanged.
 */
package com.uc.videomaker.common.network;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import org.json.JSONObject;

public class StatusApiRequest extends ApiRequest {
    public StatusApiRequest(ApiRequestBuilder builder) {
        super(builder);
    }

    @Override
    protected void onSuccess(String response) {
        if (isStatusOk(response)) {
            listener.onSuccess(response, 0, extras);
        } else {
            listener.onFailure(-1, new RuntimeException("status is not 1"), extras);
        }
    }

    @Override
    protected void onFailure(int status, Exception e) {
        listener.onFailure(status, e, extras);
    }

    private boolean isStatusOk(String response) {
        try {
            JSONObject respJson = new JSONObject(response);
            String status = respJson.optString("status");
            return "1".equals(status);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            return false;
        }
    }
}

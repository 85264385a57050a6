/*
 * Produces log ids and session ids kept in preferences, and wraps JSON record strings into a JSON
 * array string for upload. nextLogId advances a stored counter seeded from the clock. getSessionId
 * creates and stores a session id on first use. The serialize methods return null when any record
 * fails to parse.
 */
package com.uc.stats.util;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.uc.logger.GlobalConfig;
import com.uc.logger.LogBatch;

import java.util.Map;

/**
 * log util class
 */
public class LogHelper {

    public static String nextLogId() {
        long logId = PrefsUtils.getLong("logid", 0);

        // Example: the first call stores the current millis, say 1000, and later calls store 1001,
        // 1002, giving ids like "<process>_<appKey>_1001"; with no context getLong gives 0 and
        // putLong does nothing, so every call falls back to the clock.
        if (logId == 0) {
            logId = System.currentTimeMillis();
        } else {
            logId = logId + 1;
        }

        PrefsUtils.putLong("logid", logId);

        return ProcessUtils.getCurrentProcessName() + "_"
                + GlobalConfig.getInstance().getAppKey() + "_"
                + logId;
    }

    public static String getSessionId() {
        String sessionId = PrefsUtils.getString("session_id", "");
        if (TextUtils.isEmpty(sessionId)) {
            // String literals are interned, so every caller locks the same object; re-reading
            // inside the lock keeps two threads from each creating a different id.
            synchronized ("session_id") {
                sessionId = PrefsUtils.getString("session_id", "");
                if (TextUtils.isEmpty(sessionId)) {
                    sessionId = newSessionId();
                    saveSessionId(sessionId);
                }
            }
        }

        return sessionId;
    }

    public static void saveSessionId(String sessionId) {
        PrefsUtils.putString("session_id", sessionId);
    }

    public static String newSessionId() {
        return GlobalConfig.getInstance().getAppKey()
                + "_" + System.currentTimeMillis();
    }

    /**
     * 将 map 合并到 json 中
     *
     * @param json 原始Json
     * @param map  额外数据集合
     */
    public static JsonObject mergeToJson(JsonObject json, Map<String, String> map) {
        if (json == null) {
            json = new JsonObject();
        }

        // Map values overwrite properties with the same key, and a null map throws.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            json.addProperty(entry.getKey(), entry.getValue());
        }
        return json;
    }

    /**
     * 输出Json数据
     *
     * @param json Json实例
     * @return 格式化之后的json字符串
     */
    public static String serialize(String json) {
        Log.d("mack_log", "sendToServer PO:" + json);
        try {
            JsonArray jsonArray = new JsonArray();
            // The input must be a single JSON object; an array or malformed text throws, and the
            // method returns null.
            jsonArray.add(new JsonParser().parse(json).getAsJsonObject());
            Gson gson = new Gson();
            return gson.toJson(jsonArray);
        } catch (Exception e) {
            return null;
        }
    }

    public static String serializeList(LogBatch batch) {
        Log.d("mack_log", "sendToServer count=" + batch.size());
        try {
            JsonArray jsonArray = new JsonArray();
            for (Object record : batch) {
                // Each record is cast to String; one bad record makes the whole batch return null.
                jsonArray.add(new JsonParser().parse((String) record).getAsJsonObject());
            }
            Gson gson = new Gson();
            return gson.toJson(jsonArray);
        } catch (Exception e) {
            return null;
        }
    }
}

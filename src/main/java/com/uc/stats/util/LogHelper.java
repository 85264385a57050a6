package com.uc.stats.util;

import android.text.TextUtils;
import android.util.Log;

import com.google.b.e;
import com.google.b.g;
import com.google.b.l;
import com.google.b.n;
import com.uc.logger.GlobalConfig;
import com.uc.logger.LogBatch;

import java.util.Map;

/**
 * log util class
 */
public class LogHelper {

    public static String nextLogId() {
        // 0 means unset, so the counter is seeded with the current millis and then incremented.
        // For example, a stored 41 gives "<process>_<appKey>_42". Without a context, every call
        // reseeds from the clock and nothing is stored.
        long lid = PrefsUtils.getLong("logid", 0);

        if (lid == 0) {
            lid = System.currentTimeMillis();
        } else {
            lid = lid + 1;
        }

        PrefsUtils.putLong("logid", lid);

        return ProcessUtils.getCurrentProcessName() + "_"
                + GlobalConfig.getInstance().getAppKey() + "_"
                + lid;
    }

    public static String getSessionId() {
        // An empty stored id is replaced by a newly created and saved one.
        String sessionId = PrefsUtils.getString("session_id", "");
        if (TextUtils.isEmpty(sessionId)) {
            synchronized ("session_id") {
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
        // The format is appKey + "_" + millis, for example "key_1000".
        return GlobalConfig.getInstance().getAppKey()
                + "_" + System.currentTimeMillis();
    }

    /**
     * 将 map 合并到 json 中
     *
     * @param json 原始Json
     * @param map  额外数据集合
     */
    public static l mergeToJson(l json, Map<String, String> map) {
        // A null json starts a fresh object. A null map throws NullPointerException.
        if (json == null) {
            json = new l();
        }

        for (Map.Entry<String, String> entry : map.entrySet()) {
            json.a(entry.getKey(), entry.getValue());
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
        // Any parse failure returns null instead of throwing, so callers must handle null.
        try {
            g jsonArray = new g();
            jsonArray.a(new n().a(json).k());
            e gson = new e();
            return gson.a(jsonArray);
        } catch (Exception e) {
            return null;
        }
    }

    public static String serializeList(LogBatch req) {
        Log.d("mack_log", "sendToServer count=" + req.size());
        try {
            g jsonArray = new g();
            for (Object record : req) {
                // Every record must be a String. One bad record makes the whole batch return null.
                jsonArray.a(new n().a((String) record).k());
            }
            e gson = new e();
            return gson.a(jsonArray);
        } catch (Exception e) {
            return null;
        }
    }
}

/*
 * Collects key/value metadata in a process-wide singleton that keeps the same entries in two
 * stores: a JSON tree and a flat string map. put and putInGroup add entries, get reads the flat
 * map, toBase64 serialises the tree for embedding, and reset empties both stores.
 */
package com.garbeto.media.facade;

import android.util.Base64;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MetaDataBuilder {
    private static volatile MetaDataBuilder instance;
    private JSONObject metaJson;
    private Map<String, String> metaCache;
    private boolean disabled;

    private MetaDataBuilder() {
        reset();
    }

    /**
     * Double-checked locking: the volatile field lets the unlocked first check see a fully built
     * instance, and the locked second check stops two threads from each creating one.
     */
    public static MetaDataBuilder getInstance() {
        if (instance == null) {
            synchronized (MetaDataBuilder.class) {
                if (instance == null) {
                    instance = new MetaDataBuilder();
                }
            }
        }
        return instance;
    }

    public void reset() {
        metaJson = new JSONObject();
        metaCache = new HashMap<>();
        disabled = false;
    }

    public String get(String key) {
        return metaCache.get(key);
    }

    public String toBase64() {
        return Base64.encodeToString(metaJson.toString().getBytes(), Base64.DEFAULT);
    }

    public void put(String key, Object value) {
        if (disabled) {
            return;
        }
        // Null keys or values are dropped without notice; the cache stores the String.valueOf
        // form, while the JSON keeps the original object.
        if (key == null || value == null) {
            return;
        }

        metaCache.put(key, String.valueOf(value));
        try {
            metaJson.put(key, value);
        } catch (JSONException e) {
            Log.e("MetaDataBuilder", Log.getStackTraceString(e));
        }
    }

    public void putInGroup(String group, String key, Object value) {
        if (disabled) {
            return;
        }
        if (key == null || value == null) {
            return;
        }

        // The flat cache is keyed by key alone, so the same key in two groups keeps only the last
        // value there, while the JSON keeps both.
        metaCache.put(key, String.valueOf(value));
        if (group == null) {
            try {
                metaJson.put(key, value);
            } catch (JSONException e) {
                Log.e("MetaDataBuilder", Log.getStackTraceString(e));
            }
        } else {
            // optJSONObject returns null when the group is absent or holds a non-object value; in
            // both cases a fresh object is stored under the group name.
            JSONObject groupJson = metaJson.optJSONObject(group);
            if (groupJson == null) {
                groupJson = new JSONObject();
                try {
                    metaJson.put(group, groupJson);
                } catch (JSONException e) {
                    Log.e("MetaDataBuilder", Log.getStackTraceString(e));
                }
            }

            try {
                groupJson.put(key, value);
            } catch (JSONException e) {
                Log.e("MetaDataBuilder", Log.getStackTraceString(e));
            }
        }
    }

}

package com.garbeto.media.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide string settings of the media library, looked up by key; an unset key gives null.
 */
public class ConfigManager {
    private static final ConfigManager INSTANCE = new ConfigManager();
    private final Map<String, String> values = new ConcurrentHashMap<>();

    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    public String getValue(String key) {
        return values.get(key);
    }

    public String get(String key) {
        return getValue(key);
    }
}

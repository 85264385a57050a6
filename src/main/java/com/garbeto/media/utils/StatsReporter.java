package com.garbeto.media.utils;

/**
 * Reports named device and render values, such as the GL renderer, to the log.
 */
public class StatsReporter {
    private static final StatsReporter INSTANCE = new StatsReporter();

    public static StatsReporter getInstance() {
        return INSTANCE;
    }

    public void report(String key, String value) {
        Logger.info("StatsReporter", key + "=" + value);
    }
}

package com.garbeto.media.facade.log;

import android.util.Log;

/**
 * Hands the library's tracking events to a reporter; the default one writes them to the log.
 */
public class EventTracker {
    private static final EventTracker INSTANCE = new EventTracker();

    public interface Reporter {
        /**
         * keyValues alternate keys and values.
         */
        void track(String event, String... keyValues);
    }

    private Reporter reporter = new Reporter() {
        @Override
        public void track(String event, String... keyValues) {
            StringBuilder sb = new StringBuilder(event);
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                sb.append(' ').append(keyValues[i]).append('=').append(keyValues[i + 1]);
            }
            Log.i("EventTracker", sb.toString());
        }
    };

    public static EventTracker getInstance() {
        return INSTANCE;
    }

    public Reporter getReporter() {
        return reporter;
    }
}

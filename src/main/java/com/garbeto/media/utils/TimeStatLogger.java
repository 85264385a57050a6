/*
 * Records a start time per label and logs the elapsed milliseconds at error level when asked.
 * Timing only works on an instance built with the constructor: getInstance hands out the no-op
 * subclass, whose overrides ignore every call. For a real instance, begin must run before
 * logElapsed or logElapsedNamed for the same label, or nothing is logged.
 */
package com.garbeto.media.utils;

import android.util.Log;

import java.util.HashMap;

public class TimeStatLogger {
    private static TimeStatLogger instance;

    private HashMap<String, TimeRecord> timers;

    public TimeStatLogger() {
        timers = new HashMap<String, TimeRecord>();
    }

    // The shared instance is a no-op logger.
    public static TimeStatLogger getInstance() {
        if (instance == null) {
            // The second null check inside the lock stops two racing first calls from each
            // creating an instance.
            synchronized (TimeStatLogger.class) {
                if (instance == null)
                    instance = new NoopTimeStatLogger();
            }
        }
        return instance;
    }

    private class TimeRecord {
        public long startMillis;

        public TimeRecord() {
            startMillis = -1;
        }
    }

    public void begin(String label) {
        TimeRecord record = new TimeRecord();
        record.startMillis = System.currentTimeMillis();
        // Calling begin again with the same label replaces the earlier start time.
        timers.put(label, record);
    }

    public void logElapsed(String label) {
        logElapsedNamed(label, label);
    }

    public void logElapsedNamed(String label, String customName) {
        // The record stays in the map after logging, so repeated calls measure from the same
        // start, and a label never begun gives null and logs nothing.
        TimeRecord record = timers.get(label);
        long endMs = System.currentTimeMillis();
        if (record != null)
            Log.e("TimeStatLogger", customName + ": " + (endMs - record.startMillis));
    }

    static class NoopTimeStatLogger extends TimeStatLogger {
        @Override
        public void begin(String timer) {

        }

        @Override
        public void logElapsedNamed(String label, String customName) {

        }

        @Override
        public void logElapsed(String label) {

        }
    }

    public enum TimingStage {
        /**
         * Each label equals its constant's name, so getLabel returns the same string as name().
         */
        InitFalcon("InitFalcon"),
        ConstructShortVideoRecorder("ConstructShortVideoRecorder"),
        CallStartRecord("CallStartRecord"),
        PreviewFirstFrame("PreviewFirstFrame"),
        RecordFirstFrame("RecordFirstFrame");

        private final String label;

        TimingStage(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }
}

/*
 * Collects analytics events as flat string lists and hands them to a single uploader. Calls to log
 * made on the main thread are moved to a background task. Each event is built under the tracker's
 * lock in this order: action, network type name, Unix seconds, then key/value pairs. It is printed
 * when debugging and then dispatched. The uploader is created asynchronously by the constructor,
 * so events that arrive before it exists are buffered in pendingEvents and replayed in order ahead
 * of the first event dispatched after it appears.
 */
package com.uc.videomaker.common.analytics;

import android.os.Looper;
import android.util.Log;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.uc.videomaker.base.VideoMakerApplication;
import com.uc.videomaker.common.device.DeviceInfo;
import com.uc.videomaker.utils.network.NetworkUtils;
import com.uc.videomaker.utils.concurrent.task.BackgroundTask;

import java.util.ArrayList;

public class AnalyticsTracker {

    /**
     * Created lazily for the first event that arrives before the uploader exists, and set back to
     * null once drained.
     */
    private ArrayList<ArrayList<String>> pendingEvents;
    /**
     * Assigned on a background task, so it can still be null during early calls to dispatch.
     */
    private AnalyticsUploader uploader;

    /**
     * The uploader is built off the calling thread because its constructor touches the disk and
     * starts a timer; the network info call's return value is not used here.
     */
    private AnalyticsTracker() {
        BackgroundTask.create(new Runnable() {
            @Override
            public void run() {
                uploader = new AnalyticsUploader();
                NetworkUtils.getNetworkInfo(VideoMakerApplication.getAppContext());
            }
        }).execute();
    }

    public static AnalyticsTracker getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * params is read as alternating keys and values; for example, log("share", "type", "mp4")
     * produces [share, network type, seconds, type, mp4].
     */
    public void log(final String action, final Object... params) {
        // Main-thread calls go to a background task, which keeps the network lookup and the
        // uploader's file write off the UI thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            BackgroundTask.create(new Runnable() {
                @Override
                public void run() {
                    logInternal(action, params);
                }
            }).execute();
        } else {
            logInternal(action, params);
        }
    }

    /**
     * Synchronized so that building an event and dispatching it, including the pending buffer, is
     * serialized across threads. An odd number of params makes params[i + 1] throw, and a null key
     * or value throws on toString; in either case the exception is caught and the event is
     * dropped.
     */
    private synchronized void logInternal(String action, Object... params) {
        try {
            ArrayList<String> event = new ArrayList<>();
            event.add(action);
            appendDeviceInfo(event);
            for (int i = 0; i < params.length; i = i + 2) {
                Object key = params[i];
                Object value = params[i + 1];
                event.add(key.toString());
                event.add(value.toString());
            }
            printLog(event);
            dispatch(event);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    // network type name and the current time in seconds
    private void appendDeviceInfo(ArrayList<String> event) {
        event.add(NetworkUtils.getNetworkTypeName(VideoMakerApplication.getAppContext()));
        event.add(String.valueOf(System.currentTimeMillis() / 1000));
    }

    private void printLog(ArrayList<String> event) {
        // Indices 0 to 2 are always action, network type and time, so the key/value pairs start at
        // index 3.
        if (DeviceInfo.debug) {
            StringBuilder sb = new StringBuilder("action[" + event.get(0) + "][" + event.get(1) + "][" + event.get(2) + "]");
            for (int i = 3; i < event.size(); i = i + 2) {
                sb.append("\n");
                sb.append("add:" + event.get(i) + "=" + event.get(i + 1));
            }
            Log.d("Analytics", sb.toString());
        }
    }

    // events are queued until the uploader has been created
    private void dispatch(ArrayList<String> event) {
        // Until the uploader exists, events are held only in memory and are not written to disk.
        if (uploader == null) {
            if (pendingEvents == null) {
                pendingEvents = new ArrayList<>();
            }
            pendingEvents.add(event);
        } else {
            // The backlog is drained before the new event is added so that events reach the
            // uploader in arrival order.
            if (pendingEvents != null) {
                for (ArrayList<String> pendingEvt : pendingEvents) {
                    uploader.addEvent(pendingEvt);
                }
                pendingEvents = null;
            }
            uploader.addEvent(event);
        }
    }

    /**
     * Holder idiom: INSTANCE is created the first time getInstance touches this class, and class
     * loading makes that creation thread-safe.
     */
    private static class InstanceHolder {
        private static final AnalyticsTracker INSTANCE = new AnalyticsTracker();
    }

}

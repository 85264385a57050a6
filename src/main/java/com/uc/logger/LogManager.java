/*
 * Turns key/value maps into JSON log lines, writes them to logcat and hands them with a mode to a
 * LogSender. init stores the context, app key and uploader in GlobalConfig and creates the sender
 * 500 milliseconds later through TaskRunner. Logs made in that gap are held in two parallel lists.
 * The held logs reach the sender only when the next log is dispatched after the sender exists.
 */
package com.uc.logger;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.uc.stats.task.TaskRunner;
import com.uc.stats.util.LogHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LogManager {

    private static volatile LogManager instance = null;
    private LogSender sender;

    public static LogManager getInstance() {
        if (instance == null) {
            synchronized (LogManager.class) {
                if (instance == null) {
                    instance = new LogManager();
                }
            }
        }
        return instance;
    }

    public boolean debugEnabled = false;
    private Gson encoder;
    private Map<String, String> commonArgs;
    private Map<String, String> extras;

    public LogManager() {
        encoder = new Gson();
        commonArgs = new HashMap<String, String>();
        extras = new HashMap<String, String>();
    }

    /**
     * The sender is built on TaskRunner after the delay, and its constructor loads saved batches
     * from disk.
     */
    public void init(final Context context, String appKey, LogSender.Uploader uploader) {
        GlobalConfig.getInstance().setContext(context);
        GlobalConfig.getInstance().setAppKey(appKey);
        GlobalConfig.getInstance().setUploader(uploader);

        TaskRunner.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                sender = new LogSender(context);
            }
        }, 500);
    }

    public String getArg(String key) {
        if (commonArgs.containsKey(key)) {
            return commonArgs.get(key);
        }
        return null;
    }

    public Map<String, String> getExtras() {
        return extras;
    }

    /**
     * Merges pairs into a new JsonObject, nests prePairs merged with args under "args", and encodes the
     * result. The tag depends on event_type. pairs must not be null.
     */
    public void log(int mode, Map<String, String> pairs, Map<String, String> args, JsonObject prePairs) {
        JsonObject pairsJson = LogHelper.mergeToJson(new JsonObject(), pairs);
        pairsJson.add("args", LogHelper.mergeToJson(prePairs, args));
        // The tag only picks the logcat channel; both kinds of log are dispatched the same way.
        String log = encoder.toJson(pairsJson);
        if (pairs.containsKey("event_type") && "performance".equals(pairs.get("event_type"))) {
            Log.d("performance_log", log);
        } else {
            Log.d("mack_log", log);
        }

        dispatch(mode, log);
    }

    /**
     * These lists run in parallel: pendingModes at index i holds the mode of pendingMessages at
     * index i.
     */
    private ArrayList<String> pendingMessages;
    private ArrayList<Integer> pendingModes;

    // Logs arriving before the sender exists are queued and flushed on the next dispatch.
    private void dispatch(int mode, String log) {
        // While the sender is missing, identical log strings are stored once, so two equal logs
        // with different modes keep only the first mode.
        if (sender == null) {
            if (pendingMessages == null && pendingModes == null) {
                pendingMessages = new ArrayList<>();
                pendingModes = new ArrayList<>();
            }
            if (pendingMessages != null && !pendingMessages.contains(log)) {
                pendingMessages.add(log);
                pendingModes.add(mode);
            }
            return;
        }

        // Pending logs go out in arrival order ahead of the current one, then both lists are
        // dropped so that each is sent only once.
        if (pendingMessages != null && pendingModes != null) {
            for (int i = 0; i < pendingMessages.size(); i++) {
                sender.addLog(pendingModes.get(i), pendingMessages.get(i));
            }
            pendingMessages = null;
            pendingModes = null;
        }
        sender.addLog(mode, log);
    }

}

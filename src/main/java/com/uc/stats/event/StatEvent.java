/*
 * Builds an analytics event from two string maps and hands them to the log manager. params holds
 * the global config plus event type, page and refer fields, and extras holds key-value data for
 * this one event. A subclass such as TaskEvent sets its type and page and then calls
 * fillCommonFields, which fills missing refer fields from logger arguments and stored preferences.
 * send first merges the log manager's extras, then schedules a background task that adds log id,
 * network type and session id to params before logging. Because params is written on the executor
 * thread after send returns, changes made to the event after send overlap with that task.
 */
package com.uc.stats.event;

import com.google.gson.JsonObject;
import com.uc.logger.BaseEvent;
import com.uc.logger.GlobalConfig;
import com.uc.logger.LogManager;
import com.uc.logger.executor.TaskExecutor;
import com.uc.stats.util.LogHelper;
import com.uc.stats.util.NetworkUtils;
import com.uc.stats.util.PrefsUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 事件信息类
 * 具体的事件类型继承自此类
 */
public class StatEvent extends BaseEvent {
    protected Map<String, String> extras;
    protected Map<String, String> params;

    private JsonObject payload;

    public StatEvent() {
        extras = new HashMap<>();

        params = new HashMap<>();
        // Config entries go in first, so any setter called later overrides a config key of the
        // same name.
        params.putAll(GlobalConfig.getInstance().getConfig());
    }

    /**
     * 事件中添加额外的信息
     * 事件唯一的kv对, 只对本条事件有效
     * 例如: 值日的同学，出席人数，考试分数，午饭时间等等
     * @param key  key
     * @param value value
     * @return 链式表达式, 该StateEvent自身
     */
    public StatEvent addExtra(String key, String value) {
        // A repeated key replaces the earlier value.
        extras.put(key, value);
        return this;
    }

    /**
     * 事件类型
     *
     * @param type 事件类型
     *
     * @return Event
     */
    protected StatEvent setEventType(String type) {
        this.params.put("event_type", type);
        return this;
    }

    public StatEvent setPage(String page) {
        this.params.put("page", page);
        return this;
    }

    public StatEvent setReferPage(String page) {
        this.params.put("refer_page", page);
        return this;
    }

    public StatEvent setReferModule(String module) {
        this.params.put("refer_module", module);
        return this;
    }

    public StatEvent setReferAction(String action) {
        this.params.put("refer_action", action);
        return this;
    }

    protected void fillCommonFields() {
        // Only a missing or null refer_action is filled, so a value set before this call is kept.
        if (params.get("refer_action") == null) {
            setReferAction(LogManager.getInstance().getArg("refer_action"));
        }
        if (!params.containsKey("refer_page") ||
                params.get("refer_page") == null) {
            // If the preferences have no context, PrefsUtils returns "" here rather than the
            // "debug" default.
            setReferPage(PrefsUtils.getString("refer_page", "debug"));
        }

        // Runs after the refer_page default, so a match with the current page replaces whatever
        // refer_page holds, including an explicitly set one.
        markBackNavigation();

        if (params.get("refer_module") == null) {
            setReferModule(LogManager.getInstance().getArg("refer_module"));
        }
    }

    /**
     * add all extras
     *
     * @param extras {@link Map}
     * @return {@code StatEvent} self
     */
    public StatEvent addExtras(Map<String, String> extras) {
        this.extras.putAll(extras);
        return this;
    }

    /**
     * 发送事件, 具体的发送任务会放入独立的子线程中
     *
     * @param mode 发送时机
     */
    public void send(final int mode) {
        // Runs on the caller thread before scheduling; log manager extras overwrite extras with
        // the same key set on this event.
        mergePending();

        // defer assembling of extra params into background.
        TaskExecutor.getInstance().execute(() -> {
            // These values are read when the task runs, not when send is called, so a session
            // started in between, for example by TaskEvent.setModule("app_launch"), is the one
            // recorded.
            params.put("logid", LogHelper.nextLogId());
            params.put("network", NetworkUtils.getNetworkType());
            params.put("session_id", LogHelper.getSessionId());

            LogManager.getInstance().log(mode, params, extras, payload);
        });
    }

    private void markBackNavigation() {
        // Example: if the stored refer_page is "home" and the logger's page argument is also
        // "home", refer_page becomes "back".
        String prevPage = PrefsUtils.getString("refer_page", "");
        String currPage = LogManager.getInstance().getArg("page");

        // set refer page to back
        if (prevPage != null && prevPage.equals(currPage)) {
            setReferPage("back");
        }
    }

    private void mergePending() {
        if (LogManager.getInstance().getExtras().size() != 0) {
            addExtras(LogManager.getInstance().getExtras());
        }
    }
}

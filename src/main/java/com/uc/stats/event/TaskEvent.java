/*
 * Task-type event: the constructor tags it "task", takes its page from the logger's page argument
 * and fills the common refer fields.
 */
package com.uc.stats.event;

import com.uc.logger.LogManager;
import com.uc.stats.util.LogHelper;

/**
 * 任务类型的事件
 */
public class TaskEvent extends StatEvent {
    public TaskEvent() {
        setEventType("task");
        setPage(LogManager.getInstance().getArg("page"));
        fillCommonFields();
    }

    public TaskEvent setType(String type) {
        params.put("type", type);
        return this;
    }

    /**
     * 模块为 app_launch 时开启新的会话
     */
    public TaskEvent setModule(String module) {
        // "app_launch" stores a fresh session id, which later sends pick up.
        if ("app_launch".equals(module)) {
            startNewSession();
        }

        params.put("module", module);
        return this;
    }

    private void startNewSession() {
        // Overwrites any stored id, so getSessionId returns this one from then on.
        String sessionId = LogHelper.newSessionId();
        LogHelper.saveSessionId(sessionId);
    }
}

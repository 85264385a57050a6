/*
 * Forwards task events to their own send method along with a mode; sendLog uses mode 1.
 */
package com.uc.logger;

import com.uc.stats.event.StatEvent;
import com.uc.stats.event.TaskEvent;

public class LogDispatch {
	public static void sendLog(TaskEvent event) {
		sendLogWithType(1, event);
	}

	public static void sendLogWithType(int mode, TaskEvent event) {
		dispatchLog(mode, event);
	}

	private static void dispatchLog(int mode, StatEvent event) {
		event.send(mode);
	}
}

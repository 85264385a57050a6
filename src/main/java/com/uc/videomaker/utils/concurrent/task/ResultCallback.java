/*
 * Receives a task's result; BackgroundTask calls it on the main thread unless the work threw.
 */
package com.uc.videomaker.utils.concurrent.task;

public interface ResultCallback<T> {
	void onResult(T data);
}

/*
 * Delivers log strings through the uploader in GlobalConfig, either one at a time or in
 * disk-backed batches. Mode 1 logs go into the current batch, which is saved after each append. A
 * task repeating every 200 ms on TaskRunner moves a due batch to the pending list and uploads the
 * head of that list when the network is up and no upload is in flight. Upload results are handled
 * on TaskRunner.
 */
package com.uc.logger;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.uc.stats.task.TaskRunner;
import com.uc.stats.util.FileUtils;
import com.uc.stats.util.LogDirs;
import com.uc.stats.util.LogHelper;
import com.uc.stats.util.NetworkUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LogSender {

	private static final int MAX_PENDING_BATCH = 200;
	private static final int FLUSH_INTERVAL = 200;

	private File logDir;
	private LogBatch currentBatch;
	private boolean sending = false;
	private ArrayList<LogBatch> pendingBatches = new ArrayList<LogBatch>();

	/**
	 * Reads leftover batch files before the flush loop starts, so they sit ahead of any new batch
	 * in pendingBatches.
	 */
	public LogSender(Context context) {
		logDir = new File(LogDirs.getLogDir(context));
		loadPendingFiles();
		scheduleFlush();
	}

	/**
	 * Reposts itself after each run, and nothing in this class removes it.
	 */
	private Runnable flushRunnable = new Runnable() {
		@Override
		public void run() {
			flushPending();
			TaskRunner.getInstance().postDelayed(this, FLUSH_INTERVAL);
		}
	};

	private void scheduleFlush() {
		TaskRunner.getInstance().postDelayed(flushRunnable, FLUSH_INTERVAL);
	}

	/**
	 * sending stays true until the result is handled on TaskRunner, which stops sendNext from
	 * starting a second upload. A batch that fails has already left the pending list, but its file
	 * stays on disk and is reloaded by the next LogSender.
	 */
	private void uploadBatch(final LogBatch batch, final String data) {
		sending = true;
		upload(data, new UploadCallback() {
			@Override
			public void onResult(final boolean success) {
				TaskRunner.getInstance().post(new Runnable() {
					@Override
					public void run() {
						if (success) {
							logDebug("success, P size: " + batch.size() + " data: " + data);
							batch.deleteFiles(logDir);
						} else {
							logDebug("failed, P size: " + batch.size() + " data: " + data);
						}
						sending = false;
					}
				});
			}
		});
	}

	/**
	 * When the upload fails, the log falls back into the current batch, so it is retried with
	 * batched logs.
	 */
	private void sendSingleLog(final String log) {
		upload(LogHelper.serialize(log), new UploadCallback() {
			@Override
			public void onResult(final boolean success) {
				TaskRunner.getInstance().post(new Runnable() {

					@Override
					public void run() {
						if (success) {
							logDebug("success, P0 data: " + log);
						} else {
							logDebug("failed, P0 data: " + log);
							if (currentBatch == null) {
								currentBatch = new LogBatch();
							}
							appendAndSave(currentBatch, log, logDir);
						}
					}
				});
			}
		});
	}

	/**
	 * Mode 0 uploads at once, mode 1 batches, and any other mode is dropped silently.
	 */
	public void addLog(int mode, String log) {
		switch (mode) {
			case 0:
				sendSingleLog(log);
				break;
			case 1:
				if (currentBatch == null) {
					currentBatch = new LogBatch();
				}
				appendAndSave(currentBatch, log, logDir);
				logDebug("send: " + log);
				break;
			default:
				break;
		}
	}

	/**
	 * Equal strings are kept once per batch, but the file is rewritten even when the log was a
	 * duplicate.
	 */
	private void appendAndSave(LogBatch currentBatch, String log, File logDir) {
		if (!currentBatch.contains(log)) {
			currentBatch.appendLog(log);
		}
		currentBatch.save(logDir);
	}

	/**
	 * When 200 batches are already waiting, a due batch is not queued but is still released, which
	 * leaves only its file.
	 */
	private void flushPending() {
		if (currentBatch != null && currentBatch.shouldFlush()) {
			if (pendingBatches.size() < MAX_PENDING_BATCH && !pendingBatches.contains(currentBatch)) {
				pendingBatches.add(currentBatch);
			}
			currentBatch = null;
		}
		sendNext(pendingBatches);
	}

	private void loadPendingFiles() {
		FileUtils.ensureDir(logDir);

		File[] files = logDir.listFiles();
		if (files == null) {
			return;
		}

		for (File file : files) {
			if (file != null && file.exists() && file.isFile()) {
				LogBatch batch = new LogBatch();
				batch.load(logDir, file.getName());
				if (batch.size() == 0) {
					batch.deleteFiles(logDir);
				} else {
					pendingBatches.add(batch);
				}
			}
		}
	}

	private void sendNext(List<LogBatch> pendingBatches) {
		if (pendingBatches == null || pendingBatches.size() == 0) {
			return;
		}
		if (!NetworkUtils.isNetworkAvailable()) {
			return;
		}

		if (sending) {
			return;
		}

		LogBatch batch = pendingBatches.get(0);
		pendingBatches.remove(batch);

		String data = LogHelper.serializeList(batch);
		uploadBatch(batch, data);
	}

	/**
	 * When no uploader is set or msg is empty, nothing is sent and the callback reports a failure.
	 */
	private static void upload(String msg, UploadCallback callback) {
		Uploader uploader = GlobalConfig.getInstance().getUploader();
		if (uploader != null && !TextUtils.isEmpty(msg)) {
			Log.d("LogSender", "send_log: " + msg);
			uploader.upload(msg, callback);
		} else {
			callback.onResult(false);
		}
	}

	private void logDebug(String msg) {
		Log.d("LogSender", msg);
	}

	public interface UploadCallback {

		void onResult(boolean success);
	}

	public interface Uploader {

		void upload(String msg, UploadCallback callback);
	}

}

/*
 * Holds process-wide logger settings in one lazily created singleton: the Android context, the app
 * key, the uploader and a concurrent string map. LogManager.init fills in the first three, and
 * LogSender reads the uploader each time it sends.
 */
package com.uc.logger;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class GlobalConfig {

	private static volatile GlobalConfig instance = null;
	private volatile Context context;
	private volatile String appKey;
	private LogSender.Uploader uploader;
	private ConcurrentMap<String, String> configMap = new ConcurrentHashMap<String, String>();

	public static GlobalConfig getInstance() {
		if (instance == null) {
			// Locks on LogManager.class, the same monitor LogManager.getInstance uses, so the
			// creation blocks of the two singletons cannot run at the same time.
			synchronized (LogManager.class) {
				if (instance == null) {
					instance = new GlobalConfig();
				}
			}
		}
		return instance;
	}


	public void setContext(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return this.context;
	}


	public void addConfig(Map<String, String> config) {
		configMap.putAll(config);
	}

	/**
	 * Returns the live map rather than a copy, so writes by callers change the shared config.
	 */
	public Map<String, String> getConfig() {
		return configMap;
	}


	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public String getAppKey() {
		return this.appKey;
	}


	public void setUploader(LogSender.Uploader uploader) {
		this.uploader = uploader;
	}

	public LogSender.Uploader getUploader() {
		return uploader;
	}

}

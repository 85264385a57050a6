/*
 * Listens for connectivity-change broadcasts and rebuilds the shared NetworkUtils snapshot off the
 * main thread. For each broadcast, a background task is built with three callbacks. The
 * pre-execute callback clears the cached snapshot, so the NetworkUtils getters called by the
 * background runnable fall through to live system queries rather than returning the old values.
 * The post-execute callback then publishes the new snapshot. register and unregister manage one
 * static receiver instance.
 */
package com.uc.videomaker.utils.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.uc.videomaker.utils.network.NetworkUtils.NetworkSnapshot;
import com.uc.videomaker.utils.concurrent.task.BackgroundTask;

public class NetworkStateChangeReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, Intent intent) {
		// A null context or intent is ignored, since every later query needs both.
		if (context == null || intent == null) {
			return;
		}
		String action = intent.getAction();
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			// Final so the anonymous runnables can share it; it is filled in the background and
			// published only after that work finishes.
			final NetworkSnapshot snapshot = new NetworkSnapshot();
			BackgroundTask
					.createBuilder(new Runnable() {
						@Override
						public void run() {
							snapshot.networkInfo = NetworkUtils
									.queryActiveNetworkInfo(context);
							snapshot.connected = NetworkUtils
									.isConnected(context);
							snapshot.type = NetworkUtils
									.getConnectionType(context);
							snapshot.mobile = NetworkUtils.isMobile(context);
							snapshot.wifi = NetworkUtils.isWifi(context);
							snapshot.apnName = NetworkUtils
									.getNetworkName(context);
						}
					})
					.setOnPreExecute(new Runnable() {
						@Override
						public void run() {
							NetworkUtils.setSnapshot(null);
						}
					})
					.setOnPostExecute(new Runnable() {
						@Override
						public void run() {
							NetworkUtils.setSnapshot(snapshot);
						}
					}).build().execute();
		}
	}

	/**
	 * Holds the instance from the latest register call, which is the one unregister removes.
	 */
	private static NetworkStateChangeReceiver receiver;

	public static void register(Context context) {
		if(context == null){
			return;
		}
		try {
			IntentFilter filter = new IntentFilter(
					ConnectivityManager.CONNECTIVITY_ACTION);
			receiver = new NetworkStateChangeReceiver();
			context.registerReceiver(receiver, filter);
		} catch (Exception e) {
			// Registration failures are only printed, so the caller carries on without updates.
			ThrowableExtension.printStackTrace(e);
		}
	}

	public static void unregister(Context context) {
		try {
			if (receiver != null) {
				context.unregisterReceiver(receiver);
			}
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
	}
}

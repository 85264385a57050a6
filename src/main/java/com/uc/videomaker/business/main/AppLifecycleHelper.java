/*
 * Gathers the app-wide side effects tied to the main screen's lifecycle: network state listening
 * and CrashReporter stats. The calls come in pairs, register on create and unregister on destroy,
 * and resumeStats runs on each resume. stopStats runs only when the user confirms exit.
 */
package com.uc.videomaker.business.main;

import android.content.Context;

import com.uc.videomaker.common.crash.CrashReporter;
import com.uc.videomaker.utils.network.NetworkStateChangeReceiver;
import com.uc.videomaker.utils.network.NetworkUtils;

class AppLifecycleHelper {

    private Context context;

    AppLifecycleHelper(Context context) {
        this.context = context;
    }

    public void registerNetworkListeners() {
        NetworkStateChangeReceiver.register(context);
        NetworkUtils.refresh(context);
    }

    /**
     * Each resume both reports stats and uploads logs through the CrashReporter singleton.
     */
    public void resumeStats() {
        CrashReporter.getInstance().reportStats();
        CrashReporter.getInstance().uploadLogs();
    }

    public void pauseStats() {
    }

    public void unregisterNetworkListeners() {
        NetworkStateChangeReceiver.unregister(context);
    }

    public void stopStats() {
        CrashReporter.getInstance().notifyExit();
    }

}

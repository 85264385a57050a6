/*
 * Adapts the startup StatsReporter hook to AnalyticsTracker, forwarding each report's arguments
 * unchanged under the startup_jaguar event.
 */
package com.uc.videomaker.business.init;

import com.uc.videomaker.common.analytics.AnalyticsTracker;
import com.uc.videomaker.common.startup.StatsReporter;

public class JaguarStatsSender implements StatsReporter {

    @Override
    public void report(Object... args) {
        AnalyticsTracker.getInstance().log("startup_jaguar", args);
    }
}

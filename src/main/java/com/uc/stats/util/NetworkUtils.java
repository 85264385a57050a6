package com.uc.stats.util;

import com.uc.logger.GlobalConfig;

/**
 * The network state for the logger, read with the context that LogManager.init stored.
 */
public class NetworkUtils {

    public static boolean isNetworkAvailable() {
        return com.uc.videomaker.utils.network.NetworkUtils.isConnected(GlobalConfig.getInstance().getContext());
    }

    public static String getNetworkType() {
        return com.uc.videomaker.utils.network.NetworkUtils.getNetworkName(GlobalConfig.getInstance().getContext());
    }
}

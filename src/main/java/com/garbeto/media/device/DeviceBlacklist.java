package com.garbeto.media.device;

import android.os.Build;

/**
 * Devices that need workarounds, as "brand-model" entries matched case-insensitively against
 * Build.BRAND + "-" + Build.MODEL. No device is listed yet.
 */
public class DeviceBlacklist {
    /**
     * Devices whose audio decoders need the is-adts flag.
     */
    private static final String[] CODEC_DEVICES = {};
    /**
     * Devices whose encoders only work at 15 fps.
     */
    private static final String[] FPS_DEVICES = {};

    public static boolean isBlacklisted() {
        return isListed(CODEC_DEVICES);
    }

    public static boolean isAdtsRequired() {
        return isBlacklisted();
    }

    public static boolean shouldForceAdts() {
        return isBlacklisted();
    }

    public static boolean isFpsBlacklisted() {
        return isListed(FPS_DEVICES);
    }

    private static boolean isListed(String[] devices) {
        String device = Build.BRAND + "-" + Build.MODEL;
        for (String entry : devices) {
            if (entry.equalsIgnoreCase(device)) {
                return true;
            }
        }
        return false;
    }
}

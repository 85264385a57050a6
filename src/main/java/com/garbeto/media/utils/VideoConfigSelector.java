/*
 * Picks a video size and bitrate for recording. Devices whose brand and model match the legacy
 * list get one of two fixed 400-pixel-wide configurations, square or portrait. Every other device
 * looks up the shorter screen side in a threshold table and takes the first row whose limit is not
 * exceeded, using the alternative table in square mode.
 */
package com.garbeto.media.utils;

import android.content.res.Resources;
import android.os.Build;

import com.garbeto.media.configuration.VideoConfiguration;
import com.garbeto.media.facade.record.RecordMode;

public class VideoConfigSelector {
    /**
     * These fixed configurations are built once and returned as the same objects on every
     * legacy-device call.
     */
    private static VideoConfiguration portraitConfig = new VideoConfiguration.Builder().setSize(400, 768).setBps(2800).build();
    private static VideoConfiguration squareConfig = new VideoConfiguration.Builder().setSize(400, 400).setBps(2800).build();
    private static final String[] legacyDevices = new String[]{"alps-aqua t4", "orange-c5303", "motorola-xt1056", "motorola-xt1060", "sony-c5302", "motorola-xt1052", "motorola-xt1058", "motorola-xt1030", "motorola-xt1080"};
    // Rows: {max short screen side, width, height, bps}
    private static int[][] normalSizeTable = new int[][]{{480, 480, 864, 3000}, {720, 480, 864, 4500}, {Integer.MAX_VALUE, 720, 1280, 6500}};
    private static int[][] alternativeSizeTable = new int[][]{{480, 544, 544, 3500}, {720, 720, 720, 4500}, {Integer.MAX_VALUE, 960, 960, 5000}};
    private static int[][] resolutionTable = new int[][]{{480, 480, 864}, {720, 480, 864}, {Integer.MAX_VALUE, 720, 1280}};

    public VideoConfigSelector() {
    }

    private static boolean isLegacyDevice() {
        // The check joins brand and model with a hyphen and compares them case-insensitively
        // against each list entry.
        String deviceInfo = Build.BRAND + "-" + Build.MODEL;
        String[] devices = legacyDevices;
        int count = devices.length;

        for (int i = 0; i < count; ++i) {
            String device = devices[i];
            if (device.toLowerCase().equals(deviceInfo.toLowerCase())) {
                return true;
            }
        }

        return false;
    }

    public static VideoConfiguration buildConfiguration(RecordMode callerMode) {
        if (isLegacyDevice()) {
            // A null mode is treated as not square, so it gets the portrait configuration.
            return callerMode != null && callerMode.isSquare() ? squareConfig : portraitConfig;
        } else {
            int[][] sizeTable = normalSizeTable;
            if (callerMode != null && callerMode.isSquare()) {
                sizeTable = alternativeSizeTable;
            }

            VideoConfiguration.Builder builder = new VideoConfiguration.Builder();
            // Taking the shorter display side gives the same row in portrait and landscape.
            int config = Math.min(Resources.getSystem().getDisplayMetrics().widthPixels, Resources.getSystem().getDisplayMetrics().heightPixels);
            int[][] rows = sizeTable;
            int rowCount = sizeTable.length;

            for(int i = 0; i < rowCount; ++i) {
                int[] configRow = rows[i];
                // For example, a shorter side of 600 passes the 480 row and matches the 720 row,
                // giving 480x864 at 4500 in the normal table or 720x720 at 4500 in square mode.
                if (config <= configRow[0]) {
                    return builder.setSize(configRow[1], configRow[2]).setBps(configRow[3]).build();
                }
            }

            // The last row of each table has a limit of Integer.MAX_VALUE, so any screen size
            // matches a row before this line.
            return null;
        }
    }
}

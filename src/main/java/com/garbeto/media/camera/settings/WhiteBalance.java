package com.garbeto.media.camera.settings;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

/**
 * Centralized white balance data model.
 */
public class WhiteBalance {

    /**
     * Indicates that auto white balance support,
     * constant value is 1.
     */
    public static final int ID_AUTO = 1;
    /**
     * Indicates that incandescent white balance support,
     * constant value is 2.
     */
    public static final int ID_INCANDESCENT = 2;
    /**
     * Indicates that fluorescent white balance support,
     * constant value is 3.
     */
    public static final int ID_FLUORESCENT = 3;
    /**
     * Indicates that daylight white balance support,
     * constant value is 4.
     */
    public static final int ID_DAYLIGHT = 4;
    /**
     * Indicates that cloudy daylight white balance support,
     * constant value is 5.
     */
    public static final int ID_CLOUD_DAYLIGHT = 5;

    /**
     * Center 'white balance' string mapper from {@link android.hardware.Camera}.
     *
     * @param whiteBalanceString White balance mode strings uses in {@link android.hardware.Camera}
     * @return White balance mode constant, 0 for an unknown mode.
     */
    public static int parse(String whiteBalanceString) {
        // A null string throws NullPointerException from the switch.
        switch (whiteBalanceString) {
            case Camera.Parameters.WHITE_BALANCE_AUTO:
                return ID_AUTO;
            case Camera.Parameters.WHITE_BALANCE_INCANDESCENT:
                return ID_INCANDESCENT;
            case Camera.Parameters.WHITE_BALANCE_FLUORESCENT:
                return ID_FLUORESCENT;
            case Camera.Parameters.WHITE_BALANCE_DAYLIGHT:
                return ID_DAYLIGHT;
            case Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT:
                return ID_CLOUD_DAYLIGHT;
            default:
                return 0;
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    private int mode;
    private List<Integer> supportedModes;

    /**
     * The supported list is taken from the builder as it is, not copied.
     */
    private WhiteBalance(Builder builder) {
        mode = builder.mode;
        supportedModes = builder.supportedModes;
    }

    public static final class Builder {
        /**
         * mode defaults to 0, which matches no ID_ constant.
         */
        private int mode;
        private List<Integer> supportedModes;

        private Builder() {
        }

        public Builder setMode(int val) {
            mode = val;
            return this;
        }

        /**
         * Null or empty input leaves the supported list null, not empty. Unrecognised names are
         * stored as 0.
         */
        public Builder setSupportedModes(List<String> strings) {
            if (null != strings && !strings.isEmpty()) {
                supportedModes = new ArrayList<>();
                for (String str : strings) {
                    supportedModes.add(parse(str));
                }
            } else {
                supportedModes = null;
            }
            return this;
        }

        public WhiteBalance build() {
            return new WhiteBalance(this);
        }

    }
}

package com.garbeto.media.camera.settings;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

/**
 * Focus mode data model.
 */
public class FocusMode {

    /**
     * Indicates that auto focus mode support.
     */
    public static final int AUTO = 0;
    /**
     * Indicates that infinity focus mode support.
     */
    public static final int INFINITY = 1;
    /**
     * Indicates that macro focus mode support.
     */
    public static final int MACRO = 2;
    /**
     * Indicates that fixed focus mode support.
     */
    public static final int FIXED = 3;
    /**
     * Indicates that extended depth of field focus mode support.
     */
    public static final int EDOF = 4;
    /**
     * Indicates that continuous video focus mode support.
     */
    public static final int CONTINUOUS_VIDEO = 5;
    /**
     * Indicates that continuous picture focus mode support.
     */
    public static final int CONTINUOUS_PICTURE = 6;

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Call this to get the default supported preview focus mode.
     *
     * @return The default supported preview focus mode.
     */
    public int getDefaultMode() {
        // A null or empty supported list falls back to AUTO.
        if (null == supportedModes || 0 == supportedModes.size()) {
            return AUTO;
        }

        // Preference order is continuous video, then EDOF, then AUTO, and otherwise the first
        // supported mode.
        if (supportedModes.contains(CONTINUOUS_VIDEO)) {
            return CONTINUOUS_VIDEO;
        }

        if (supportedModes.contains(EDOF)) {
            return EDOF;
        }

        if (supportedModes.contains(AUTO)) {
            return AUTO;
        }

        return supportedModes.get(0);
    }

    /**
     * An interface definition of focus callback method.
     *
     */
    public interface FocusCallback {
        /**
         * Called when focused.
         *
         * @param success true for focus success, otherwise false.
         */
        void onFocusResult(boolean success);

        /**
         * Called after auto focus has been requested.
         */
        void onFocusComplete();
    }

    /**
     * Parse centralized focus mode constant from focus mode name.
     *
     * @param modeString Focus mode name uses in {@link android.hardware.Camera}.
     * @return Focus mode constant.
     */
    public static int parseMode(String modeString) {
        // Switching on a null name throws NullPointerException. Unknown names map to AUTO, so the
        // supported list can hold AUTO more than once.
        switch (modeString) {
            case Camera.Parameters.FOCUS_MODE_AUTO:
                return AUTO;
            case Camera.Parameters.FOCUS_MODE_INFINITY:
                return INFINITY;
            case Camera.Parameters.FOCUS_MODE_MACRO:
                return MACRO;
            case Camera.Parameters.FOCUS_MODE_FIXED:
                return FIXED;
            case Camera.Parameters.FOCUS_MODE_EDOF:
                return EDOF;
            case Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO:
                return CONTINUOUS_VIDEO;
            case Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE:
                return CONTINUOUS_PICTURE;
            default:
                return AUTO;
        }
    }

    /**
     * This is the inverse of parseMode. An unknown constant maps to the auto focus name.
     */
    public static String modeToString(int mode) {
        switch (mode) {
            case AUTO:
                return Camera.Parameters.FOCUS_MODE_AUTO;
            case INFINITY:
                return Camera.Parameters.FOCUS_MODE_INFINITY;
            case MACRO:
                return Camera.Parameters.FOCUS_MODE_MACRO;
            case FIXED:
                return Camera.Parameters.FOCUS_MODE_FIXED;
            case EDOF:
                return Camera.Parameters.FOCUS_MODE_EDOF;
            case CONTINUOUS_VIDEO:
                return Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
            case CONTINUOUS_PICTURE:
                return Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
            default:
                return Camera.Parameters.FOCUS_MODE_AUTO;
        }
    }

    public static Builder newBuilder(List<String> modeNames) {
        return new Builder(modeNames);
    }

    /**
     * Returns false when there is no supported list.
     */
    public boolean supportsMode(int mode) {
        return null != supportedModes && supportedModes.contains(mode);
    }

    private int mode;
    private List<Integer> supportedModes;

    /**
     * Each camera mode name is parsed into a constant. The builder's name list must not be null,
     * or the loop throws.
     */
    private FocusMode(Builder builder) {
        mode = builder.mode;
        supportedModes = new ArrayList<>();
        for (String name : builder.modeNames) {
            supportedModes.add(parseMode(name));
        }
    }

    /**
     * Keeps the given name list as passed. mode defaults to 0, which equals AUTO.
     */
    public static final class Builder {
        private int mode;
        private final List<String> modeNames;

        private Builder(List<String> modes) {
            this.modeNames = modes;
        }

        public Builder setMode(int val) {
            mode = val;
            return this;
        }

        public FocusMode build() {
            return new FocusMode(this);
        }
    }
}

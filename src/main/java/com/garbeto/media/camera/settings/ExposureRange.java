/*
 * Holds an enabled flag, an inclusive minimum and maximum, a step and a current value, built once
 * through Builder; CameraManager uses it as the zoom range. After build, the minimum and the value
 * can still change through their setters, while enabled, maximum and step stay fixed.
 */
package com.garbeto.media.camera.settings;

/**
 * Exposure range data model.
 */
public class ExposureRange {
    private boolean enabled;
    private int minimum;
    private int maximum;
    private int step;
    private int value;

    /**
     * Call this to check if exposure control is support or not.
     *
     * @return True for support otherwise not support.
     */
    public boolean isEnabled() {
        return enabled;
    }

    public int getMinimum() {
        return minimum;
    }

    /**
     * Minimum and the current value can change after build().
     */
    public void setMinimum(int minimum) {
        this.minimum = minimum;
    }

    public int getMaximum() {
        return maximum;
    }

    public int getStep() {
        return step;
    }

    /**
     * The current value, e.g. the zoom level.
     */
    public int getZoom() {
        // Returns the value field, which is the same field Builder.setValue fills.
        return value;
    }

    public void setZoom(int value) {
        this.value = value;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    private ExposureRange(Builder builder) {
        enabled = builder.enabled;
        minimum = builder.minimum;
        maximum = builder.maximum;
        step = builder.step;
        value = builder.value;
    }

    public static final class Builder {
        private boolean enabled;
        /**
         * Unset minimum, maximum and step stay -1, enabled stays false and value stays 0, so a
         * range built without setters is disabled.
         */
        private int minimum = -1;
        private int maximum = -1;
        private int step = -1;
        private int value;

        private Builder() {
        }

        public Builder setEnabled(boolean val) {
            enabled = val;
            return this;
        }

        public Builder setMinimum(int val) {
            minimum = val;
            return this;
        }

        public Builder setMaximum(int val) {
            maximum = val;
            return this;
        }

        public Builder setStep(int val) {
            step = val;
            return this;
        }

        public Builder setValue(int val) {
            value = val;
            return this;
        }

        public ExposureRange build() {
            return new ExposureRange(this);
        }

    }
}

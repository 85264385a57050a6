/*
 * Maps a single beauty level to QualityParams (preset, beauty, smoothness, whiteness), tuned by a
 * device class taken from screen width, and pushes each change to the record callback. One
 * QualityParams instance is kept and mutated. applyParams copies the four tuning values into it
 * and notifies, while the enable flags are set only by the setters.
 */
package com.garbeto.media.render;

import android.content.res.Resources;

import com.garbeto.media.effect.QualityParams;
import com.garbeto.media.effect.RecordCallback;

public class QualityController {
    private RecordCallback sink;
    private QualityParams params;

    public QualityController(RecordCallback sink) {
        this.sink =  sink;
        params = new QualityParams();
        // The device level must be known before defaultParams runs, because its preset branches
        // read it.
        detectDeviceLevel();
        applyParams(defaultParams());
    }

    public void setBeautyEnabled(boolean enabled) {
        params.setBeautyEnabled(enabled);
    }

    private float level;
    public void setLevel(float level) {
        params.setEnabled(level > 0);
        this.level = level;
        applyParams(computeParams(level));
    }

    public void reset() {

    }

    enum DeviceLevel {
        Low,
        Medium,
        High,
    }

    private DeviceLevel deviceLevel;
    private void detectDeviceLevel() {
        // Uses the full system display width in pixels: up to 540 is Low, up to 720 is Medium, and
        // anything wider is High.
        int width = Resources.getSystem().getDisplayMetrics().widthPixels;
        if (width <= 540) {
            deviceLevel = DeviceLevel.Low;
        } else if (width <= 720) {
            deviceLevel = DeviceLevel.Medium;
        } else { // width > 720
            deviceLevel = DeviceLevel.High;
        }
    }

    public QualityParams computeParams(float level) {
        QualityParams result = defaultParams();

        // Low devices step the preset at levels 0.4 and 0.6, keeping the default 0 below; Medium
        // picks 1 or 2 around 0.6; High always uses 2. For example, level 0.5 on Low gives preset
        // 1.
        if (deviceLevel == DeviceLevel.Low) {
            if (level > 0.4001f) {
                result.setPreset(1);
            }
            if (level > 0.5999f) {
                result.setPreset(2);
            }
        } else if (deviceLevel == DeviceLevel.Medium) {
            if (level > 0.60010004f) {
                result.setPreset(2);
            } else {
                result.setPreset(1);
            }
        } else {
            result.setPreset(2);
        }

        // Level 0.5 gives beauty 0.7, whiteness 0 and smoothness 0.2 × 0.1 / 0.6 + 1 ≈ 1.033;
        // level 1.0 gives beauty 1.0, whiteness 0.4 / 4 × 3 + 0.1 = 0.4 and smoothness 1.2.
        if (level > 0.7999f) {
            result.setBeauty(1.0f);
        } else {
            result.setBeauty(0.2f + level);
        }

        // whiteness
        if (level < 0.5999f) {
            result.setWhiteness(0.0f);
        } else {
            result.setWhiteness((level - 0.6f) / 4 * 3 + 0.1f);
        }
        if (level < 0.4f) {
            result.setSmoothness(1f);
        } else {
            result.setSmoothness(0.2f * (level - 0.4f) / 0.6f + 1.0f);
        }
        return result;
    }

    public void setStrength(float strength) {
        params.setStrengthEnabled(strength > 0);
        params.setStrength(strength);
        // Strength is set directly on the kept params; applyParams then copies them onto
        // themselves, so only the notification has any effect.
        applyParams(params);
    }

    private QualityParams defaultParams() {
        QualityParams result = new QualityParams();
        if (deviceLevel == DeviceLevel.Low) {
            result.setPreset(0);
        } else if (deviceLevel == DeviceLevel.Medium) {
            result.setPreset(0);
        } else if (deviceLevel == DeviceLevel.High) {
            result.setPreset(2);
        }

        result.setBeauty(0.6f);
        result.setSmoothness(1.0f);
        result.setWhiteness(0.5f);
        return result;
    }

    private void applyParams(QualityParams params) {
        this.params.setPreset(params.getPreset());
        this.params.setBeauty(params.getBeauty());
        this.params.setSmoothness(params.getSmoothness());
        this.params.setWhiteness(params.getWhiteness());

        if (sink != null) sink.onQualityChanged(this.params);
    }
}

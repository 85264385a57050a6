/*
 * A plain mutable holder of preview beauty settings, the type RecordCallback.onQualityChanged
 * receives; nothing here ties the preset tier to the tuning values.
 */
package com.garbeto.media.effect;

/**
 * Beauty settings of the camera preview: a preset tier, the tuning values and their switches.
 */
public class QualityParams {
    /**
     * The preset tier is a plain int, and no range is enforced.
     */
    private int preset;
    /**
     * The float values start at 0 and are stored as given, with no clamping.
     */
    private float beauty;
    private float smoothness;
    private float whiteness;
    private float strength;
    /**
     * All three switches start false, as boolean fields do, so each stays off until its setter is
     * called.
     */
    private boolean enabled;
    private boolean beautyEnabled;
    private boolean strengthEnabled;

    public int getPreset() {
        return preset;
    }

    public void setPreset(int preset) {
        this.preset = preset;
    }

    public float getBeauty() {
        return beauty;
    }

    public void setBeauty(float beauty) {
        this.beauty = beauty;
    }

    public float getSmoothness() {
        return smoothness;
    }

    public void setSmoothness(float smoothness) {
        this.smoothness = smoothness;
    }

    public float getWhiteness() {
        return whiteness;
    }

    public void setWhiteness(float whiteness) {
        this.whiteness = whiteness;
    }

    public void setStrength(float strength) {
        this.strength = strength;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setBeautyEnabled(boolean beautyEnabled) {
        this.beautyEnabled = beautyEnabled;
    }

    public void setStrengthEnabled(boolean strengthEnabled) {
        this.strengthEnabled = strengthEnabled;
    }
}

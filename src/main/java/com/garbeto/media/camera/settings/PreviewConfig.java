/*
 * Holds a preview width, height, zoom ratio and format code, set through Builder and copied into
 * the instance by build. Values not set on the builder stay 0, and the built object has no
 * setters.
 */
package com.garbeto.media.camera.settings;

/**
 * Preview config data model.
 */
public class PreviewConfig {
    private int width;
    private int height;
    private float zoomRatio;
    private int previewFormat;

    /**
     * Each builder field is copied into its own field, so changing the builder after build leaves
     * this config as it was.
     */
    private PreviewConfig(Builder builder) {
        this.width = builder.width;
        this.height = builder.height;
        this.zoomRatio = builder.zoomRatio;
        this.previewFormat = builder.previewFormat;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private int width;
        private int height;
        private float zoomRatio;
        private int previewFormat;

        private Builder() {
        }

        public Builder setWidth(int val) {
            width = val;
            return this;
        }

        public Builder setHeight(int val) {
            height = val;
            return this;
        }

        public Builder setZoomRatio(float val) {
            zoomRatio = val;
            return this;
        }

        public Builder setPreviewFormat(int val) {
            previewFormat = val;
            return this;
        }

        public PreviewConfig build() {
            return new PreviewConfig(this);
        }
    }
}

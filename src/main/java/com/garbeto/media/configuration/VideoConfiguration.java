/*
 * Holds video encoder settings. The defaults are 720x1280 at 6500 kbps and 30 fps, with a key
 * frame every second. The Builder fills one instance, and build returns that same object, so a
 * setter called on the Builder after build still changes it.
 */
package com.garbeto.media.configuration;

import com.garbeto.media.facade.record.RecordMode;

/**
 * Video encoder settings: size in pixels, bps in kbps, fps, and ifi, the key frame interval in
 * seconds.
 */
public class VideoConfiguration {
    public int width = 720;
    public int height = 1280;
    public int bps = 6500;
    public int fps = 30;
    public int ifi = 1;

    public static VideoConfiguration createDefault() {
        return new VideoConfiguration();
    }

    public static class Builder {
        private final VideoConfiguration configuration = new VideoConfiguration();

        public Builder() {
        }

        /**
         * Square modes start from a square frame.
         */
        public Builder(RecordMode mode) {
            if (mode != null && mode.isSquare()) {
                // The height takes the default width, giving 720x720; a later setSize replaces
                // both sides.
                configuration.height = configuration.width;
            }
        }

        public Builder setSize(int width, int height) {
            configuration.width = width;
            configuration.height = height;
            return this;
        }

        public Builder setBps(int bps) {
            configuration.bps = bps;
            return this;
        }

        public Builder setFps(int fps) {
            configuration.fps = fps;
            return this;
        }

        public VideoConfiguration build() {
            return configuration;
        }
    }
}

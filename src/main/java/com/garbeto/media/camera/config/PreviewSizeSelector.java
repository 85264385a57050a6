/*
 * Chooses a camera preview size for a requested width and height by trying three strategies in
 * turn. The first is an exact match. The second is a size whose aspect ratio is within 0.15 of the
 * target, moving to a later size only when it is no smaller on either side. The third is the size
 * with the nearest ratio. Orientation 90 or 270 swaps the target's width and height before any
 * comparison. The first non-null pick is cached per sensor type in a static map, and later calls
 * for that sensor type return the cached size without looking at their other arguments.
 */
package com.garbeto.media.camera.config;

import android.hardware.Camera;
import android.util.SparseArray;

import com.garbeto.media.gles.CameraLog;

import java.util.List;

class PreviewSizeSelector {
    /**
     * Static, so entries persist across calls and instances; nothing here removes them.
     */
    private static SparseArray<Camera.Size> sizeCache = new SparseArray<>(2);

    /**
     * Each strategy returns null when no size qualifies, which lets selectSize try the next one.
     */
    interface SizeStrategy {
        Camera.Size select(int orientation, int width, int height, List<Camera.Size> sizes);
    }

    // Here use PrecisionStrategy, SizeClosestStrategy and RatioClosestStrategy to pick out the
    // best size.
    static Camera.Size selectSize(int sensorType, int orientation, int width, int height, List<Camera.Size> sizes) {
        // The array order sets the priority: exact match first, ratio within tolerance second,
        // nearest ratio last.
        SizeStrategy[] strategies = new SizeStrategy[]{
                new PrecisionStrategy(),
                new SizeClosestStrategy(),
                new RatioClosestStrategy()
        };
        Camera.Size result = null;
        // If every strategy returns null, nothing is cached and the method returns null, so the
        // next call tries all strategies again.
        if (sizeCache.get(sensorType) == null) {
            for (SizeStrategy strategy : strategies) {
                result = strategy.select(orientation, width, height, sizes);
                if (result != null) {
                    sizeCache.put(sensorType, result);
                    break;
                }
            }
        } else {
            return sizeCache.get(sensorType);
        }
        return sizeCache.get(sensorType);
    }

    private static class PrecisionStrategy implements SizeStrategy {
        @Override
        public Camera.Size select(int orientation, int width, int height, List<Camera.Size> sizes) {
            // First select precision size.
            Camera.Size result = null;
            // Example: orientation 90 with width 720 and height 1280 looks for an entry that is
            // exactly 1280 x 720.
            boolean isPortrait = orientation == 90 || orientation == 270;
            int targetWidth = isPortrait ? height : width;
            int targetHeight = isPortrait ? width : height;

            for (Camera.Size size : sizes) {
                if (size.width == targetWidth && size.height == targetHeight) {
                    result = size;
                    CameraLog.logFormatted("PrecisionStrategy: Developer want to set preview size(%d X %d), " +
                            "and we find size(%d X %d) by PrecisionStrategy", width, height, size.width, size.height);
                    break;
                }
            }
            return result;
        }
    }

    /**
     * Takes the side of the size that lines up with the requested width, swapped for 90 or 270,
     * and checks it against an inclusive range from 360 to maxWidth plus 200. Example: maxWidth
     * 720 keeps 360 through 920.
     */
    private static boolean isWithinRange(Camera.Size size, int orientation, int maxWidth) {
        int minWidth = 360;
        boolean isPortrait = orientation == 90 || orientation == 270;
        int width = isPortrait ? size.height : size.width;
        return !(width < minWidth || width > maxWidth + 200);
    }

    private static class SizeClosestStrategy implements SizeStrategy {
        @Override
        public Camera.Size select(int orientation, int width, int height, List<Camera.Size> sizes) {
            Camera.Size result = null;
            boolean isPortrait = orientation == 90 || orientation == 270;
            int targetWidth = isPortrait ? height : width;
            int targetHeight = isPortrait ? width : height;
            float targetRatio = (float) targetWidth / targetHeight;

            for (Camera.Size size : sizes) {
                // The range check uses the caller's width, not the swapped targetWidth. Example:
                // orientation 90, width 720, height 1280 skips 1920 x 1080 (1080 is above 920),
                // while 1280 x 720 passes with ratio 1.78, equal to the target.
                if (!isWithinRange(size, orientation, width)) {
                    continue;
                }
                float currentRatio = (float) size.width / (float) size.height;
                // A matching size replaces the current pick only when both of its sides are at
                // least the pick's, so a later size that is wider but shorter is passed over.
                if (Math.abs(currentRatio - targetRatio) <= 0.15f &&
                        (result == null || (size.width >= result.width && size.height >= result.height))) {
                    result = size;
                }
            }

            if (result != null) {
                CameraLog.logFormatted("SizeClosestStrategy : Developer want to set preview size(%d X %d), " +
                        "and we find size(%d X %d) by SizeClosestStrategy", width, height, result.width, result.height);
            }
            return result;
        }
    }

    private static class RatioClosestStrategy implements SizeStrategy {
        @Override
        public Camera.Size select(int orientation, int width, int height, List<Camera.Size> sizes) {
            Camera.Size result = null;
            boolean isPortrait = orientation == 90 || orientation == 270;
            int targetWidth = isPortrait ? height : width;
            int targetHeight = isPortrait ? width : height;
            float targetRatio = (float) targetWidth / (float) targetHeight;
            // Starting at Float.MAX_VALUE means the first in-range size is always taken; if no
            // size is in range the result stays null.
            float delta = Float.MAX_VALUE;

            for (Camera.Size size : sizes) {
                if (!isWithinRange(size, orientation, width)) {
                    continue;
                }
                float currentRatio = (float) size.width / (float) size.height;
                float newDelta = currentRatio - targetRatio;
                // The strict less-than keeps the earliest size when two sizes are equally close.
                if (Math.abs(newDelta) < delta) {
                    delta = Math.abs(newDelta);
                    result = size;
                }
            }

            if (result != null) {
                CameraLog.logFormatted("RatioClosetStrategy : Developer want to set preview size(%d X %d), " +
                        "and we find size(%d X %d) by RatioClosetStrategy", width, height, result.width, result.height);
            }
            return result;
        }
    }
}

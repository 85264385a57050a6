/*
 * Holds a device's supported fps ranges and the current choice, and picks a range for a target
 * frame rate.
 */
package com.garbeto.media.camera.settings;

import java.util.List;

/**
 * Wrapper and helper for preview fps range data model.
 */
public class FpsRangeSelector {
    private List<int[]> ranges;
    private int[] currentRange;

    /**
     * Call this to get supported fps range.
     *
     * @return Supported preview fps range.
     */
    public List<int[]> getRanges() {
        return ranges;
    }

    public void setRanges(List<int[]> list) {
        ranges = list;
    }

    public int[] getCurrentRange() {
        return currentRange;
    }

    public void setCurrentRange(int[] val) {
        currentRange = val;
    }

    public static int[] selectRange(List<int[]> list, int fps) {
        if (null == list || list.isEmpty()) {
            return null;
        }

        int[] selected = null;
        int weight = Integer.MIN_VALUE;
        // The target is scaled by 1000. For a range that contains it, the weight equals upper
        // minus lower, so the widest containing range wins and ties keep the first. For example,
        // 30 against [15000,30000], [30000,30000] and [7000,30000] picks [7000,30000]; with no
        // containing range the result is null.
        fps *= 1000;

        for (int[] range : list) {
            if (fps >= range[0] && fps <= range[1]) {
                int w = (Math.abs(range[0] - fps) + Math.abs(range[1] - fps));
                if (null == selected || w > weight) {
                    selected = range;
                    weight = w;
                }
            }
        }
        return selected;
    }
}

/*
 * Describes one replayed region in which a fixed slice from startTime plays normally and is then
 * repeated at each factor in speeds, and mapToOutputTime shifts input timestamps to match. Callers
 * set startTime, call incrementRepeat as each pass runs, check isRepeatFinished, and call
 * resetRepeat to start over.
 */
package com.garbeto.media.facade.processor;

public class SpeedSegment {
    /**
     * 默认加速度
     */
    private static final float[] DEFAULT_SPEEDS = new float[] {1.5f, 2.0f};

    private float[] speeds = DEFAULT_SPEEDS;
    private int maxRepeat = 2;

    private long startTime;
    private long endTime;
    private long duration = 300000L;
    private int index;

    private int repeatCount;

    @Override
    public Object clone() {
        return copy();
    }

    /**
     * The copy shares the same speeds array reference rather than duplicating it.
     */
    public SpeedSegment copy() {
        SpeedSegment segment = new SpeedSegment();
        segment.speeds = speeds;
        segment.maxRepeat = maxRepeat;
        segment.index = index;
        segment.repeatCount = repeatCount;
        segment.startTime = startTime;
        segment.endTime = endTime;
        segment.duration = duration;

        return segment;
    }

    public int getIndex() {
        return index;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        // endTime is fixed at 300000 past startTime, the same length as duration, so the mapped
        // window equals one pass.
        this.startTime = startTime;
        this.endTime = startTime + 300000L;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getAdjustedDuration() {
        // Starts at 1 for the normal pass and adds each factor, giving 300000 × (1 + 1.5 + 2) =
        // 1350000.
        float factorSum = 1f;
        for (float v : speeds) {
            factorSum += v;
        }
        return (long) (this.duration * factorSum);
    }

    public boolean isRepeatFinished() {
        return repeatCount >= maxRepeat;
    }

    public void incrementRepeat() {
        repeatCount++;
    }

    public void resetRepeat() {
        repeatCount = 0;
    }

    public long mapToOutputTime(long inputTime) {
        long outputTime = inputTime;

        // Before startTime the time is unchanged, and inside the window repeatCount 0 also leaves
        // it unchanged. With startTime 1000000, input 1100000 at repeatCount 1 maps to 1000000 +
        // 300000 + 150000 = 1450000.
        if (inputTime >= startTime) {
            if (inputTime >= startTime && inputTime < endTime) {
                if (repeatCount != 0) {
                    if (repeatCount == 1) {
                        // 0, 0-1
                        outputTime = startTime + duration + (long) ((inputTime - startTime) * speeds[0]);
                    } else { // repeatCount >= 2
                        // 0, 0-1, 0-2
                        outputTime = startTime + duration + (long) (duration * speeds[0])
                                + (long) ((inputTime - startTime) * speeds[1]);
                    }
                }
            } else {
                // Past the window the whole inserted span is added, so input 1400000 maps to
                // 1000000 + 300000 + 450000 + 600000 + 100000 = 2450000.
                outputTime = startTime
                        + duration + (long) (duration * speeds[0]) + (long) (duration * speeds[1])
                        + (inputTime - endTime);
            }
        }

        return outputTime;
    }

}

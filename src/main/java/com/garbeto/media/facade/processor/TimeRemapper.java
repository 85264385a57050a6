/*
 * Stretches one chunk of a clip by speed and squeezes the rest so the total length is unchanged.
 * setStart and setSpeed must come before setTotalDuration, which sizes the chunk from them, and
 * remap maps times before, inside and after the chunk.
 */
package com.garbeto.media.facade.processor;

public class TimeRemapper {
    private long start;
    private long chunkDuration;
    private long totalDuration;
    private float speed;
    private int mode;

    public void setTotalDuration(long totalDuration) {
        this.totalDuration = totalDuration;
        // The chunk is a fifteenth of the total, capped at 1000000, then shortened so its
        // stretched length still ends by totalDuration; for example, a total of 30000000 gives
        // 2000000, which is capped to 1000000.
        long d = totalDuration / 15;
        this.chunkDuration = d > 1000000 ? 1000000 : d;
        if (start + chunkDuration * speed > totalDuration) {
            chunkDuration = (long) ((totalDuration - start) / speed);
        }
    }

    public int getMode() {
        return mode;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    /**
     * The factor the chunk's length is multiplied by, e.g. 2 plays it at half speed. Set it before
     * setTotalDuration, which divides by it.
     */
    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public long getChunkDuration() {
        return chunkDuration;
    }

    public long remap(long original) {
        long duration = (long) (chunkDuration * speed);
        // With total 15000000, chunk 1000000 and speed 2, ratio = 13000000 / 14000000 ≈ 0.93, so
        // an input of totalDuration maps back to about totalDuration.
        float ratio = (totalDuration - duration) / (float) (totalDuration - chunkDuration);

        long timeStamp;
        if (original <= start) {
            timeStamp = (long) (original * ratio);
        } else if (original > start && original <= start + chunkDuration) {
            timeStamp = (long) (start * ratio) + (long) ((original - start) * speed);
        } else {
            // original > start + chunkDuration
            timeStamp = (long) (start * ratio) + (long) (chunkDuration * speed)
                    + (long) ((original - start - chunkDuration) * ratio);
        }


        return timeStamp;
    }



}

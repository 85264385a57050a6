package com.garbeto.media.shortvideo.transcode;

/**
 * A kept part of the source, in microseconds.
 */
public class Segment {
    public long startTime;
    public long endTime;
    public long duration;

    public Segment(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.duration = endTime - startTime;
    }
}

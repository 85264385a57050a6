package com.garbeto.media.shortvideo.transcode;

/**
 * A part of the source from startUs to endUs. totalEndUs caps the output time of the part,
 * looping included; a new range ends it at endUs.
 */
public class CutRange {
    public long startUs;
    public long endUs;
    public long totalEndUs;

    public CutRange(long startUs, long endUs) {
        this.startUs = startUs;
        this.endUs = endUs;
        this.totalEndUs = endUs;
    }
}

package com.garbeto.media.shortvideo;

/**
 * A clock that gives the presentation time, in microseconds, of what is playing now.
 */
public interface PtsProvider {
    long getPts();
}

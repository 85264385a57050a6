package com.garbeto.media.shortvideo.decoder;

/**
 * Told when the duet video reaches its end, and of player errors.
 */
public interface DuetListener {
    void onStart();

    void onError(int errorCode);
}

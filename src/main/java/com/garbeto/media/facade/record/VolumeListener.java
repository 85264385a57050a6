/*
 * Receives the periodic averaged 0..255 value RenderCameraView posts.
 */
package com.garbeto.media.facade.record;

public interface VolumeListener {
    void onVolume(int volume);
}

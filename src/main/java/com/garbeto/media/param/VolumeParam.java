package com.garbeto.media.param;

import com.garbeto.media.facade.processor.EmptyMarker;

/**
 * Volumes a caller hands to the effect player: the clip's own audio and the background music.
 */
public interface VolumeParam extends EmptyMarker {
    float getAudioVolume();

    float getMusicVolume();
}

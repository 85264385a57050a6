package com.garbeto.media.transition;

import com.garbeto.media.facade.processor.EmptyMarker;
import com.garbeto.media.facade.processor.TimeRemapper;

/**
 * A slow-motion window and the effect drawn with it, handed to the normal player.
 */
public interface TrimTransition extends EmptyMarker {
    TimeRemapper getTrimRange();

    EmptyMarker getEffect();
}

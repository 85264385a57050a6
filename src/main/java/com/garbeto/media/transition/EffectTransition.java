package com.garbeto.media.transition;

import com.garbeto.media.facade.processor.EmptyMarker;

/**
 * The effect source handed to the reverse player.
 */
public interface EffectTransition extends EmptyMarker {
    EmptyMarker getSource();
}

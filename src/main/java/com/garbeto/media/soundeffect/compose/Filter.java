package com.garbeto.media.soundeffect.compose;

import com.garbeto.media.facade.processor.EmptyMarker;

import java.util.List;

/**
 * A set of sound-effect tracks and the controller that plays them. Positions are in ms.
 */
public interface Filter extends EmptyMarker {

  void seekTo(long position);

  EffectPlaybackController getController();

  List<EffectTrack> getTracks();
}

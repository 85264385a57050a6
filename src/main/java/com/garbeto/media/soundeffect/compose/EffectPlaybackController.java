package com.garbeto.media.soundeffect.compose;

/**
 * Plays a container's tracks as the position moves. Positions are in ms.
 */
public interface EffectPlaybackController {

  void setVolume(float volume);

  void setListener(EffectCompleteListener listener);

  void resumeAll();

  void pauseAll();

  void releaseAll();

  void setPosition(long position);

  void updatePlayback(EffectTrack track, long position);
}

package com.garbeto.media.soundeffect;

/**
 * Base of effect containers: the place where a finished effect is reported. Nothing in the
 * library listens beyond it; a subclass that needs the event overrides notifyEffectComplete.
 */
public class EffectNotifier {

  public void notifyEffectComplete(SoundEffect effect) {
  }
}

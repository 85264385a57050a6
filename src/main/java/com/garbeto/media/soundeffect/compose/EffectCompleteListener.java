/*
 * Notified with the sound effect whose playback has completed.
 */
package com.garbeto.media.soundeffect.compose;

import com.garbeto.media.soundeffect.SoundEffect;

public interface EffectCompleteListener {

  void onEffectComplete(SoundEffect effect);
}

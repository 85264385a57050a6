/*
 * Lists the kinds of sound effect; Audio is the only one.
 */
package com.garbeto.media.soundeffect;

public enum EffectType {
  Audio
}

/*
 * Names the effect kinds that EffectController resolves to engine effect paths.
 */
package com.garbeto.media.shortvideo.effect;

public enum EffectType {
  soul, ghost, shake, wave, template
}

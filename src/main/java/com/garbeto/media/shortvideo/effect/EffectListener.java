package com.garbeto.media.shortvideo.effect;

/**
 * Handed to the effect player by its caller; the player keeps it with its effects.
 */
public interface EffectListener {
}

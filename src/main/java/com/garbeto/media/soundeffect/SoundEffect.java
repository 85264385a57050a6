package com.garbeto.media.soundeffect;

/**
 * The effect a track plays; completion listeners receive it.
 */
public class SoundEffect {
}

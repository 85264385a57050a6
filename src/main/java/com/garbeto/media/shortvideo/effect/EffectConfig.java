/*
 * Holds an effect type with the start and end times that bound it.
 */
package com.garbeto.media.shortvideo.effect;

public class EffectConfig {
    public EffectType type;
    public long startTime;
    public long endTime;
}

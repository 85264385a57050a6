/*
 * Pairs an effect type with the time EffectController feeds to the effect clock.
 */
package com.garbeto.media.shortvideo.effect;

public class EffectSegment {
    public EffectType type;
    public long time;
    public EffectSegment(EffectType type, long time) {
        this.type = type;
        this.time = time;
    }
}

package com.garbeto.media.shortvideo.effect;

import java.util.ArrayList;
import java.util.List;

/**
 * A timeline of effects: each config applies from its startTime to its endTime, in milliseconds;
 * an endTime of -1 runs to the end.
 */
public class EffectConfig2 {
    final List<EffectConfig> effects = new ArrayList<>();

    /**
     * Adds an effect after those already added, which win where ranges overlap.
     */
    public void add(EffectConfig effect) {
        effects.add(effect);
    }

    /**
     * The first effect whose range holds timeMs, with the time into that effect; null when none
     * does.
     */
    public EffectSegment getSegment(long timeMs) {
        for (EffectConfig effect : effects) {
            if (timeMs >= effect.startTime && (effect.endTime < 0 || timeMs < effect.endTime)) {
                return new EffectSegment(effect.type, timeMs - effect.startTime);
            }
        }
        return null;
    }
}

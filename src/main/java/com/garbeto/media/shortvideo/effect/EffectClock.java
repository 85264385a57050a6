package com.garbeto.media.shortvideo.effect;

import com.elverix.falcon2.base.IClock;

/**
 * The process-wide effect time in milliseconds. Renderers set it before each effect draw, and an
 * EffectEngine without a clock of its own draws at it.
 */
public class EffectClock implements IClock {
    private static final EffectClock INSTANCE = new EffectClock();
    private volatile long timestamp;

    public static EffectClock getInstance() {
        return INSTANCE;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public void init() {
    }

    @Override
    public void adjust(long time) {
        setTimestamp(time);
    }

    @Override
    public void update() {
    }

    @Override
    public long time() {
        return timestamp;
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }
}

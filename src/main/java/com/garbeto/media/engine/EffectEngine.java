package com.garbeto.media.engine;

import android.content.Context;

import com.elverix.falcon2.DefaultFalcon;
import com.elverix.falcon2.Falcon;
import com.elverix.falcon2.base.IClock;
import com.garbeto.media.shortvideo.effect.EffectClock;
import com.garbeto.media.shortvideo.effect.EffectType;
import com.garbeto.media.utils.Logger;

import java.io.File;

/**
 * Draws Falcon effects over a texture: a template's falcon.json, or a built-in effect picked by
 * type. Paths are taken at once and applied by Falcon on the next draw, which like init and release
 * runs on the GL thread. Effect time comes from the clock given to setClock, else from EffectClock.
 */
public class EffectEngine {
    private static final String TAG = "EffectEngine";
    private final DefaultFalcon engine;
    private final Falcon falcon;
    private int width;
    private int height;

    public EffectEngine(Context context) {
        engine = new DefaultFalcon(context);
        engine.setTimer(EffectClock.getInstance());
        falcon = new Falcon(engine);
    }

    public void init() {
        falcon.init();
    }

    public void setClock(IClock clock) {
        engine.setTimer(clock);
    }

    /**
     * Replaces the effects with this one; null clears them.
     */
    public void setEffectPath(String path) {
        falcon.setEffect(existing(path));
    }

    public void addEffectPath(String path) {
        falcon.addEffect(existing(path));
    }

    /**
     * Built-in effects are named after their type, as Falcon's own beauty.json and slimface.json.
     */
    public String getEffectPath(EffectType type) {
        return type == null ? null : type.name() + ".json";
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Returns the texture holding the frame with the effects drawn.
     */
    public int draw(int texture) {
        return falcon.glProcess(texture, width, height, width);
    }

    public void release() {
        falcon.glDestroy();
    }

    public String createFilter(EffectType type) {
        return getEffectPath(type);
    }

    public void setFilter(String path) {
        setEffectPath(path);
    }

    public int applyEffect(int texture) {
        return draw(texture);
    }

    /**
     * A file path whose file is missing is logged and comes back null, so that no effect is
     * drawn for it.
     */
    private static String existing(String path) {
        if (path != null && path.startsWith(File.separator) && !new File(path).exists()) {
            Logger.e(TAG, "effect not found: " + path);
            return null;
        }
        return path;
    }
}

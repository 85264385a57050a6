/*
 * Applies a list of effect paths to each frame through one lazily created EffectEngine. A clock
 * set before the engine exists is handed to it before init; a clock set later goes straight to the
 * engine. The first path replaces the engine's effect and the rest are added after it. This
 * happens when the engine is created and again on every frame, so paths added later take effect
 * from the next frame.
 */
package com.garbeto.media.shortvideo.effect;

import android.content.Context;

import com.elverix.falcon2.base.IClock;

import com.garbeto.media.engine.EffectEngine;

import java.util.ArrayList;

public class EffectPipeline {
    private Context context;
    private IClock clock;
    private EffectConfig config = null;
    private long startTime;
    private boolean initialized;
    public ArrayList<String> paths = new ArrayList<>();
    private EffectEngine processor;

    public EffectPipeline(Context context) {
        this.context = context;
    }

    public void setConfig(EffectConfig config, long startTime){
        this.config = config;
        this.startTime = startTime;
    }

    /**
     * addPath and appendPath behave the same: non-null paths are appended and nulls are ignored.
     */
    public void addPath(String path) {
        if (path!=null) {
            paths.add(path);
        }
    }

    public void appendPath(String path) {
        if (path!=null) {
            paths.add(path);
        }
    }

    public void setClock(IClock clock) {
        this.clock = clock;

        if (processor!=null) {
            processor.setClock(clock);
        }
    }

    /**
     * Width and height are unused; the call only makes sure the engine exists.
     */
    public void onSizeChanged(int w, int h) {
        initProcessor();
    }

    public int process(int width, int height, int tex, long timestamp) {
        return processFrame(width, height, tex, timestamp);
    }

    private int processFrame(int width, int height, int tex, long timestamp) {
        initProcessor();
        // The frame timestamp goes to the clock relative to the start time, converted to the clock's units.
        EffectClock.getInstance().setTimestamp((timestamp - startTime) / 1000);
        // With paths a and b this calls setEffectPath(a) and then addEffectPath(b). An empty list
        // sends no path.
        for (int i = 0; i<paths.size(); i++) {
            if (i==0) {
                processor.setEffectPath(paths.get(0));
            } else {
                processor.addEffectPath(paths.get(i));
            }
        }
        processor.setSize(width, height);
        return processor.draw(tex);
    }

    public void release() {
        if (processor!=null) {
            processor.release();
        }
    }

    private void initProcessor() {
        if (!initialized) {
            initialized = true;
            processor = new EffectEngine(context);
            if (processor!=null && clock!=null) {
                processor.setClock(clock);
            }

            processor.init();

            for (int i = 0; i<paths.size(); i++) {
                if (i==0) {
                    processor.setEffectPath(paths.get(0));
                } else {
                    processor.addEffectPath(paths.get(i));
                }
            }
        }
    }
}

/*
 * Runs each video frame texture through an optional source processor and then, when one is
 * configured, an EffectEngine effect. A fixed config takes precedence and times its effect from
 * its own start time. Otherwise a timeline picks the effect segment for the frame's time. The
 * engine is created lazily, on the first frame or size change that needs it, and is kept until
 * release.
 */
package com.garbeto.media.shortvideo.effect;

import android.content.Context;

import com.garbeto.media.engine.EffectEngine;
import com.garbeto.media.facade.processor.EmptyMarker;
import com.garbeto.media.pipeline.Chain;
import com.garbeto.media.pipeline.Processor;
import com.garbeto.media.render.DoubleFrameBuffer;

public class EffectController {
    private Context context;
    private Processor source;
    private EffectConfig config = null;
    private EffectEngine processor;
    private boolean initialized;//通过引擎绘制，第一次需要初始化
    private DoubleFrameBuffer filter;
    private long startTime;
    private boolean timelineSet;
    /**
     * Starts non-null, so getTimeline returns an object before any setTimeline. It is consulted
     * only once timelineSet is true.
     */
    private EffectConfig2 timeline = new EffectConfig2();

    public EffectController(Context context) {
        this.context = context;
    }

    /**
     * Takes the processor linked after the chain head; anything other than a Chain leaves the
     * current source unchanged.
     */
    public void bindSource(EmptyMarker FrameProcessor) {
        if (FrameProcessor instanceof Chain) {
            source = ((Chain) FrameProcessor).getNext().getProcessor();
        }
    }

    public void setTimeline(EffectConfig2 timeline) {
        this.timeline = timeline;
        timelineSet = true;
    }

    public void setConfig(EffectConfig config, long startTime){
        this.config = config;
        this.startTime = startTime;
    }

    /**
     * Drops the fixed config and the timeline, so frames pass through until either is set again.
     */
    public void clearEffects() {
        setConfig(null, 0);
        timelineSet = false;
    }

    /**
     * Does nothing: the controller reports no effect events.
     */
    public void setEffectListener(EffectListener listener) {
    }

    public void stop() {
        // Creates the engine if needed, so the effect path can be cleared even when no effect was
        // ever set.
        initProcessor();
        processor.setEffectPath(null);
    }

    public EffectConfig2 getTimeline() {
        return timeline;
    }

    public void setSize(int width, int height) {
        // The source processor draws into this buffer in applyEffect.
        filter = new DoubleFrameBuffer(width, height, false);
        ensureProcessor();
    }

    public int process(int width, int height, int tex, long timestamp) {
        tex = applyEffect(tex, timestamp);
        return processWithEffects(width, height, tex, timestamp);
    }

    private int applyEffect(int tex, long timestamp) {
        return source == null? tex : source.processSample(filter, tex, timestamp);
    }

    /**
     * ensureProcessor guarantees a non-null engine inside both branches, because it creates the
     * engine under the same conditions.
     */
    private int processWithEffects(int width, int height, int tex, long timestamp) {
        ensureProcessor();
        if (config!=null) {
            // Time for a fixed config counts from startTime: a timestamp of 5,000,000 with a start
            // of 2,000,000 gives 3000.
            EffectClock.getInstance().setTimestamp((timestamp-startTime)/1000);
            processor.setEffectPath(processor.getEffectPath(config.type));
            processor.setSize(width, height);
            tex = processor.draw(tex);
        } else if (timelineSet) {
            // With no segment at this time, the frame passes through unchanged.
            EffectSegment effect = timeline.getSegment(timestamp/1000);
            if (effect!=null) {
                EffectClock.getInstance().setTimestamp(effect.time);
                processor.setEffectPath(processor.getEffectPath(effect.type));
                processor.setSize(width, height);
                tex = processor.draw(tex);
            }
        }

        return tex;
    }

    public void release() {
        if (source!=null) {
            source.start();
            source.stop();
        }
        if (filter!=null) {
            filter.release();
        }
        if (processor!=null) {
            processor.release();
        }
    }

    public void pause() {
        if (source!=null) {
            source.stop();
        }
        if (filter!=null) {
            filter.release();
        }
    }

    private void ensureProcessor() {
        if (config!=null || timelineSet) {
            initProcessor();
        }
    }

    /**
     * initialized limits creation to one engine per controller, even after release.
     */
    private void initProcessor() {
        if (!initialized) {
            initialized = true;
            processor = new EffectEngine(context);
            processor.init();
        }
    }
}

/*
 * Declares a pipeline stage that is started, fed textures with timestamps, and stopped.
 */
package com.garbeto.media.pipeline;

import com.garbeto.media.render.DoubleFrameBuffer;

/**
 * 数据处理统一接口。
 */

public interface Processor {
    void start();

    void stop();

    int processSample(DoubleFrameBuffer input, int texture, long timestampUs);
}

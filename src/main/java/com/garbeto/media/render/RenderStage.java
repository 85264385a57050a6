/*
 * Defines one stage of a host-driven render pipeline: a stage reads sizes, filters, buffers, the
 * player texture and offsets from the StageHost it is given, maps texture ids in and out, and is
 * prepared and rendered through a BaseRenderer. setHost has to be called before any stage code
 * reads host, which is null until then. getOutputId returns -1 and release does nothing unless a
 * subclass overrides them.
 */
package com.garbeto.media.render;

import android.graphics.Rect;

import com.garbeto.media.configuration.VideoConfiguration;
import com.garbeto.media.facade.record.RecordMode;
import com.garbeto.media.gl.TextureProgram;

public abstract class RenderStage {
    protected StageHost host;

    public void setHost(StageHost host) {
        this.host = host;
    }

    protected int getOutputId() {
        return -1;
    }

    public abstract int getInputId();

    protected abstract int mapInput(int texture);

    protected abstract int mapOutput(int texture);

    protected void release() {
    }

    protected abstract void onFrame(int texture);

    public abstract void render(BaseRenderer renderer);

    public abstract void prepare(BaseRenderer renderer);

    /**
     * Exposes the sizes, filters, buffers, player texture and offsets a stage reads from its host.
     */
    public interface StageHost {
        int getWidth();

        int getHeight();

        TextureProgram getFilter();

        VideoConfiguration getVideoConfig();

        DoubleFrameBuffer getFrameBuffer();

        RecordMode getRecordMode();

        TextureProgram getPreviewFilter();

        int getOutputWidth();

        int getOutputHeight();

        int getPreviewWidth();

        int getPreviewHeight();

        int getPlayerTextureId();

        DoubleFrameBuffer getOutputBuffer();

        int getOffsetX();

        int getOffsetY();
    }

    public abstract Rect getBounds();

}

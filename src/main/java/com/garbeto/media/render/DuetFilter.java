/*
 * Composes a side-by-side duet frame inside the host's double frame buffer. mapOutput draws the
 * player texture, center-cropped from the preview size, into the right half and the incoming frame
 * into the left half of the current buffer without clearing. onFrame then copies that composite
 * into the other buffer with a swap and clear. getInputId and getOutputId both report the host
 * buffer's current texture.
 */
package com.garbeto.media.render;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.Matrix;

import com.garbeto.media.facade.record.RecordMode;
import com.garbeto.media.gl.GlMatrix2;
import com.garbeto.media.ui.DensityUtil;

public class DuetFilter extends RenderStage {
    DuetFilter(Context context) {
        // The 60 dp vertical shift used by prepare in duet mode, converted to pixels once.
        offset = (int)DensityUtil.dpToPx(60, context);
    }

    @Override
    public int getInputId() {
        return getOutputId();
    }

    @Override
    public void render(BaseRenderer r) {
        r.setSurfaceSize(host.getFrameBuffer().getWidth(), host.getFrameBuffer().getHeight());
        r.setTextureSize(host.getVideoConfig().width, host.getVideoConfig().height);
        r.setRotation(1);
    }

    @Override
    public void prepare(BaseRenderer r) {
        // Preparing uses the host's offset size as the texture size with rotation 3, while render
        // uses the video size with rotation 1.
        r.setSurfaceSize(host.getFrameBuffer().getWidth(), host.getFrameBuffer().getHeight());
        r.setTextureSize(host.getOffsetX(), host.getOffsetY());
        r.setRotation(3);

        if (host.getRecordMode() == RecordMode.DUET) {
            // In duet mode the renderer is shifted by -offset on y; every other mode gets no
            // shift.
            r.setOffset(0, -offset);
        } else {
            r.setOffset(0, 0);
        }
    }

    @Override
    protected int getOutputId() {
        if (host.getFrameBuffer() != null) {
            return host.getFrameBuffer().getTexture();
        }
        return -1;
    }

    @Override
    protected void onFrame(int input) {
        int intermediate = mapOutput(input);

        host.getPreviewFilter().renderWithFilter(true, host.getFrameBuffer(), intermediate);
    }

    @Override
    public Rect getBounds() {
        // Covers the left half of the video size, the half that holds the incoming frame.
        return new Rect(0, 0, host.getVideoConfig().width / 2, host.getVideoConfig().height);
    }

    @Override
    protected int mapInput(int input) {
        return input;
    }

    @Override
    protected int mapOutput(int input) {
        // 1. 右半部分
        float[] mtx = GlMatrix2.create();
        // Fits the preview width × height into half the buffer; for example, a 720 × 1280 buffer
        // gives a 360 × 1280 target area.
        GlMatrix2.fit(mtx, GlMatrix2.CENTER_CROP, host.getPreviewWidth(),
                host.getPreviewHeight(),
                host.getFrameBuffer().getWidth() / 2,
                host.getFrameBuffer().getHeight());
        float[] finalPosMatrix = GlMatrix2.create();
        // multiplyMM computes mtx × posMatrix, so the filter's own position matrix is applied to
        // the vertices first and the fit second.
        Matrix.multiplyMM(finalPosMatrix, 0, mtx, 0, host.getFilter().getPosMatrix(), 0);

        // The right half is drawn first; both draws keep swapAndClear false so they land in the
        // same buffer.
        host.getFilter().renderWithFilter(false, host.getFrameBuffer(), host.getPlayerTextureId(),
                finalPosMatrix,
                new int[] { host.getFrameBuffer().getWidth() / 2, 0,
                        host.getFrameBuffer().getWidth() / 2,
                        host.getFrameBuffer().getHeight()});

        // 2. 左半部分
        float[] mtx2 = GlMatrix2.create();
        // The left half uses a fresh matrix from GlMatrix2.create rather than a fit.
        host.getPreviewFilter().renderWithFilter(false, host.getFrameBuffer(),
                input,
                mtx2,
                new int[] { 0, 0,
                        host.getFrameBuffer().getWidth() / 2,
                        host.getFrameBuffer().getHeight()});

        return host.getFrameBuffer().getTexture();
    }

    private int offset;
}

/*
 * Builds a picture-in-picture frame in which one source fills the host frame buffer and the other
 * appears in a bordered thumbnail near the top edge. onFrame first copies the raw input into the
 * host's output buffer when one exists. mapOutput then renders the player texture into this
 * stage's own double buffer, draws the large picture, clears a white rectangle under the scissor
 * test and draws the small picture inset by the border width. Finally the composite is copied into
 * this stage's buffer, whose texture getOutputId reports.
 */
package com.garbeto.media.render;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.GLES20;

import com.garbeto.media.facade.record.RecordMode;
import com.garbeto.media.gl.GlMatrix2;
import com.garbeto.media.ui.DensityUtil;

public class PipFilter extends RenderStage {
  public PipFilter(Context context) {
    // Margins, thumbnail width and border are given in dp and converted to pixels once here.
    marginEdge  = (int) DensityUtil.dpToPx(8, context);
    marginTop   = (int) DensityUtil.dpToPx(60, context);
    thumbWidth  = (int) DensityUtil.dpToPx(99, context);
    borderWidth = (int) DensityUtil.dpToPx(1, context);
  }

  @Override
  protected void onFrame(int input) {
    // The stage's own buffer is created on the first frame after the host knows its width, sized
    // to the host's width × height; until then renderWithFilter receives null and returns -1.
    if (frameBuffer == null && host.getWidth() != 0) {
      frameBuffer = new DoubleFrameBuffer(host.getWidth(), host.getHeight(), false);
    }

    if (host.getOutputBuffer() != null) {
      host.getPreviewFilter().renderWithFilter(true, host.getOutputBuffer(), input);
    }

    // intermediate is the host frame buffer's texture after composition; the copy swaps this
    // stage's buffer again, so the player copy made in mapOutput remains in the other half.
    int intermediate = mapOutput(input);
    host.getPreviewFilter().renderWithFilter(true, frameBuffer, intermediate);
  }

  private Rect rect;
  private int lastLayoutWidth, lastLayoutHeight;
  private int marginEdge;
  private int marginTop;
  private int thumbWidth;
  private int borderWidth;

  /**
   * Returns the thumbnail rectangle in host frame buffer pixels, cached until the layout size
   * changes.
   */
  private Rect computeRect() {
    int lw = host.getPreviewWidth();
    int lh = host.getPreviewHeight();
    // In FOLLOW_SHOOT_MAIN_PLAY the layout size comes from the host size instead of the preview
    // size; lw and lh serve only as the cache key.
    if (host.getRecordMode() == RecordMode.FOLLOW_SHOOT_MAIN_PLAY) {
      lw = host.getWidth();
      lh = host.getHeight();
    }

    if (rect != null && lastLayoutWidth == lw && lastLayoutHeight == lh) {
      return rect;
    }

    lastLayoutWidth = lw;
    lastLayoutHeight = lh;

    int mw = host.getFrameBuffer().getWidth();
    int mh = host.getFrameBuffer().getHeight();

    // When both offsets are positive, mw × mh shrinks to the largest area with the offset aspect
    // that fits the buffer. For example, a 720 × 1280 buffer (0.5625) with offsets 540 × 1080
    // (0.5) gives mw = 640 and mh = 1280. Aspects within 0.0001 of each other keep the full
    // buffer.
    if (host.getOffsetX() > 0 && host.getOffsetY() > 0) {
      if (host.getFrameBuffer().getWidth() > 0 && host.getFrameBuffer().getHeight() > 0) {
        float targetAspect = (float) host.getOffsetX() / host.getOffsetY();
        float bufferAspect = (float) host.getFrameBuffer().getWidth() / host.getFrameBuffer().getHeight();

        if (Math.abs(targetAspect - bufferAspect) > 0.0001f) {
          if (targetAspect < bufferAspect) {
            // targetAspect 比较小，太窄, 需要重新计算 mw
            mw = (int) (targetAspect * mh);
          } else {
            // targetAspect 比较大，计算 mh
            mh = (int) (mw / targetAspect);
          }
        }
      }
    }

    int iw = thumbWidth;
    // The thumbnail height follows the content aspect: with iw = 300 and 640 × 1280, ih = 600.
    int ih = iw * mh / mw;

    // Converts layout units (offsetX wide) to buffer pixels; in the example 640 / 540 is about
    // 1.185. Only the top margin is scaled; the padding is already in buffer pixels.
    float scale = (mw * 1.0f) / host.getOffsetX();

    // Right-aligns the thumbnail inside the content area, which is centered in the buffer by half
    // the unused width. Continuing the example with marginEdge 24, iw 300 and scale ≈ 1.185, left
    // = 640 − 28 − 355 + 40 = 297.
    int left = mw - (int)(marginEdge * scale) - (int)(iw * scale) + (host.getFrameBuffer().getWidth() - mw) / 2;
    // The top margin is scaled and shifted by half the unused height; marginTop 180 gives 213, and
    // the rect then ends at 652, 924.
    int top = (int) (marginTop * scale) + (host.getFrameBuffer().getHeight() - mh) / 2;
    int scaledTop = top;
    rect = new Rect(left, scaledTop,
      (int) (iw * scale) + left, (int) (ih * scale) + scaledTop);
    return rect;
  }

  @Override
  protected int mapOutput(int input) {
    final int bigId, bigW, bigH, smallId, sw, sh, texture;

    // Always renders the player texture into this stage's buffer with a swap, producing a copy
    // that can serve as either picture.
    texture = host.getFilter().renderWithFilter(true, frameBuffer,host.getPlayerTextureId());

    // 根据录制模式决定大画面与小窗的内容
    if (host.getRecordMode() == RecordMode.FOLLOW_SHOOT_MAIN_RECORD) {
      bigId = input;
      bigW = host.getWidth();
      bigH = host.getHeight();

      smallId = texture;
      sw = host.getPreviewWidth();
      sh = host.getPreviewHeight();
    } else {
      bigId = texture;
      bigW = host.getPreviewWidth();
      bigH = host.getPreviewHeight();

      smallId = input;
      sw = host.getWidth();
      sh = host.getHeight();
    }

    // 大画面铺满
    float[] mtx = GlMatrix2.create();
    // The large picture is center-cropped over the whole host buffer and drawn without clearing.
    GlMatrix2.fit(mtx, GlMatrix2.CENTER_CROP, bigW, bigH,
        host.getFrameBuffer().getWidth(),
        host.getFrameBuffer().getHeight());
    host.getPreviewFilter().renderWithFilter(false, host.getFrameBuffer(), bigId, mtx,
      new int[]{0, 0, host.getFrameBuffer().getWidth(), host.getFrameBuffer().getHeight()});

    Rect rect = computeRect();

    int dx = rect.left;
    int dy = rect.top;
    int dw = rect.right - rect.left;
    int dh = rect.bottom - rect.top;

    // 小窗区域填充白色作为边框
    GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
    host.getFrameBuffer().bind();
    GLES20.glScissor(dx, dy, dw, dh);
    GLES20.glClearColor(1.0F, 1.0F, 1.0F, 1.0F);
    GLES20.glClear(16640);
    // Restores the clear color to opaque black so later clears that do not set it are not white.
    GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);

    host.getFrameBuffer().unbind();
    GLES20.glDisable(GLES20.GL_SCISSOR_TEST);

    // 边框内绘制小窗画面
    dx += borderWidth;
    dy += borderWidth;
    dw -= borderWidth * 2;
    dh -= borderWidth * 2;

    // Reuses mtx to fit the small source's size into the inset rectangle.
    GlMatrix2.fit(mtx, GlMatrix2.CENTER_CROP,
            sw, sh,
            dw, dh);
    host.getPreviewFilter().renderWithFilter(false, host.getFrameBuffer(), smallId, mtx,
      new int[]{dx, dy, dw, dh});

    return host.getFrameBuffer().getTexture();
  }

  @Override
  protected int mapInput(int input) {
    return input;
  }

  @Override
  public Rect getBounds() {
    return new Rect(0, 0, host.getOutputWidth(), host.getOutputHeight());
  }

  @Override
  public int getInputId() {
    // Reads the host output buffer filled in onFrame, or returns -1 when there is no host or no
    // buffer.
    if (host == null || host.getOutputBuffer() == null) {
      return -1;
    }
    return host.getOutputBuffer().getTexture();
  }

  @Override
  public void render(BaseRenderer r) {
    r.setSurfaceSize(host.getOutputWidth(), host.getOutputHeight());
    r.setTextureSize(host.getVideoConfig().width, host.getVideoConfig().height);
    r.setRotation(1);
  }

  @Override
  public void prepare(BaseRenderer r) {
    r.setSurfaceSize(host.getFrameBuffer().getWidth(), host.getFrameBuffer().getHeight());
    r.setTextureSize(host.getOffsetX(), host.getOffsetY());
    r.setRotation(1);

    r.setOffset(0, 0);
  }

  @Override
  protected int getOutputId() {
    if (frameBuffer != null) {
      return frameBuffer.getTexture();
    }
    return -1;
  }

  @Override
  protected void release() {
    // Nulling the buffer lets the next onFrame create it again.
    if (frameBuffer != null) {
        frameBuffer.release();
        frameBuffer = null;
    }
  }

  private DoubleFrameBuffer frameBuffer;
}

/*
 * Drives camera preview and recording on the GLSurfaceView's GL thread. Camera frames reach an
 * external texture through a SurfaceTexture; onFrameAvailable flags them and requests a render,
 * and onDrawFrame latches the newest image, draws it through the camera, watermark and
 * record-callback passes into a DoubleFrameBuffer, and shows the result through the preview
 * renderer. Before that latch, the RecordRenderer and FrameCopier, when present, receive the frame
 * buffer's texture, stamped with a pts fetched by updatePts and taken by consumePts.
 * setRecordCallback must run before onSurfaceCreated, because the beauty controller it creates is
 * used there.
 */
package com.garbeto.media.render;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;

import com.garbeto.media.effect.RecordCallback;
import com.garbeto.media.camera.config.CameraManager;
import com.garbeto.media.configuration.VideoConfiguration;
import com.garbeto.media.facade.MetaDataBuilder;
import com.garbeto.media.facade.record.RecordMode;
import com.garbeto.media.facade.record.RecordOption;
import com.garbeto.media.gles.DebugFlags;
import com.garbeto.media.gles.EglContextManager;
import com.garbeto.media.gl.CameraFilter;
import com.garbeto.media.gl.PreviewFilter;
import com.garbeto.media.gl.TextureProgram;
import com.garbeto.media.gl.BitmapFilter;
import com.garbeto.media.gl.GlMatrix2;
import com.garbeto.media.shortvideo.PtsProvider;
import com.garbeto.media.utils.Logger;
import com.garbeto.media.utils.MediaUtil;
import com.garbeto.media.utils.StatsReporter;
import com.garbeto.media.utils.TimeStatLogger;
import com.garbeto.media.utils.VideoConfigSelector;

import java.util.LinkedList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

@TargetApi(18)
public class MainRenderer implements SurfaceTexture.OnFrameAvailableListener, GLSurfaceView.Renderer, FrameRenderer {
    /**
     * drawLock is held only around the record and copy passes; frameLock guards frameAvailable,
     * which onFrameAvailable writes and the GL thread reads and clears.
     */
    private final Lock drawLock = new ReentrantLock();
    private final Lock frameLock = new ReentrantLock();

    protected int frameHeight;
    protected int frameWidth;
    private String glRendererName = "";
    protected GLSurfaceView glView;

    private boolean frameAvailable = false;
    private boolean mirrored;
    private int renderedFrames = 0;
    protected int surfaceWidth;
    protected int surfaceHeight;

    protected int longSide;
    protected int shortSide;
    protected DoubleFrameBuffer frameBuffer;
    protected TextureProgram cameraFilter;
    protected TextureProgram previewFilter;
    protected BaseRenderer previewRenderer;
    protected RecordRenderer recordRenderer;
    protected FrameCopier frameCopier;
    protected RecordCallback recordCallback;
    private BitmapFilter bitmapFilter;
    private QualityController beautyFilter;
    /**
     * Stays -1 until setupSurfaceTexture generates the external camera texture.
     */
    private int textureId = -1;
    private SurfaceTexture surfaceTexture;

    private long startTime = 0;
    private long drawCount = 0;
    private boolean firstPreviewFrame = true;
    private boolean recordFirstFrame = true;
    private long lastFpsTime;
    private int frameCount;

    private Callback2 readyListener;

    private int lastWidth = -1;
    private int lastHeight = -1;
    private int lastVideoWidth = -1;
    private int lastVideoHeight = -1;

    private RecordOption recordParams;
    private CameraManager recordConfig;

    /**
     * needsPts and framePts form a one-slot handoff: updatePts fills framePts and clears needsPts,
     * and consumePts returns framePts and sets needsPts again.
     */
    private boolean needsPts = true;
    private long framePts = -1;

    private float[] mvpMatrix = GlMatrix2.identity();
    private VideoConfiguration videoConfig;
    private final LinkedList<Runnable> preDrawTasks = new LinkedList<>();
    private final LinkedList<Runnable> postDrawTasks = new LinkedList<>();

    public MainRenderer(GLSurfaceView view) {
        glView = view;
        cameraFilter = new CameraFilter();
        bitmapFilter = new BitmapFilter(view.getContext().getApplicationContext());
        previewFilter = new PreviewFilter();
        previewRenderer = new BaseRenderer(previewFilter);
        videoConfig = VideoConfigSelector.buildConfiguration(RecordMode.MAIN);
        // Both position matrices are flipped once here with the same arguments; updateMatrix
        // multiplies the camera one into mvpMatrix for every camera pass.
        GlMatrix2.flip(previewFilter.getPosMatrix(), false, true);
        GlMatrix2.flip(cameraFilter.getPosMatrix(), false, true);
        // The camera pass draws at the video size; DuetRenderer sizes it from its stage.
        frameWidth = videoConfig.width;
        frameHeight = videoConfig.height;
    }

    /**
     * The preview target takes the video configuration's size while its texture size is the view's
     * surface size, with rotation 1; subclasses may override this.
     */
    protected void configurePreview(BaseRenderer previewRenderer) {
        previewRenderer.setSurfaceSize(videoConfig.width, videoConfig.height);
        previewRenderer.setTextureSize(surfaceWidth, surfaceHeight);
        previewRenderer.setRotation(1);
    }

    public void setRecordConfig(CameraManager config) {
        recordConfig = config;
    }

    public void setRecordParams(RecordOption params) {
        recordParams = params;
    }

    /**
     * Creating the QualityController here makes this a precondition for onSurfaceCreated and for
     * setBeauty, setSmoothness and setMirrored, which all call into it.
     */
    @Override
    public void setRecordCallback(RecordCallback cb) {
        recordCallback = cb;
        beautyFilter = new QualityController(cb);
    }

    @Override
    public void setCallback(Callback2 cb) {
        readyListener = cb;
    }

    @Override
    public SurfaceTexture getSurfaceTexture() {
        return this.surfaceTexture;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        this.frameLock.lock();
        this.frameAvailable = true;
        this.frameLock.unlock();
        // Asks the view to schedule onDrawFrame, where the flagged frame is latched.
        this.glView.requestRender();
    }

    @Override
    public void setBeauty(float beauty) {
        beautyFilter.setStrength(beauty);
    }

    @Override
    public void setWhiteness(float whiteness) {
    }

    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eGLConfig) {
        TimeStatLogger.getInstance().logElapsedNamed(TimeStatLogger.TimingStage.ConstructShortVideoRecorder.getLabel(), "begin onSurfaceCreated");
        // Clears the stored surface size; onSurfaceChanged supplies the real one.
        this.surfaceHeight = 0;
        this.surfaceWidth = 0;
        Logger.info("LfMedia", "Render surface created");
        // A new external texture and SurfaceTexture are made for each surface creation, and every
        // filter program is initialised again for the new context.
        setupSurfaceTexture();
        previewFilter.initProgram();
        cameraFilter.initProgram();
        beautyFilter.reset();
        bitmapFilter.init();
        TimeStatLogger.getInstance().logElapsedNamed(TimeStatLogger.TimingStage.ConstructShortVideoRecorder.getLabel(), "end onSurfaceCreated");
    }

    @Override
    public void onSurfaceChanged(GL10 gl10, int width, int height) {
        Logger.info("LfMedia", "Render surface changed width=" + width + ", height=" + height);
        this.surfaceWidth = width;
        this.surfaceHeight = height;
        // A failed query is only logged, leaving glRendererName at its previous value for the
        // metadata and reports below.
        try {
            this.glRendererName = GLES20.glGetString(7937);
        } catch (Throwable e) {
            Log.e("LfMedia", "MainRenderer onSurfaceChanged GLES20.glGetString error");
        }
        MetaDataBuilder.getInstance().putInGroup("gles", "renderer", this.glRendererName);
        MetaDataBuilder.getInstance().putInGroup("gles", "ver", String.valueOf(EglContextManager.supportsGles3() ? 3 : 2));
        StatsReporter.getInstance().report("gl-renderer", this.glRendererName);
        StatsReporter.getInstance().report("gl-ver", String.valueOf(EglContextManager.supportsGles3() ? 3 : 2));
        // The ready listener is told before the preview renderer is configured for the new size.
        if (this.readyListener != null) {
            this.readyListener.onFinished();
        }
        updatePreviewRenderer();
    }

    private void updatePreviewRenderer() {
        configurePreview(previewRenderer);
    }

    protected void applyRenderers() {
        if (previewRenderer != null) {
            configurePreview(previewRenderer);
        }
        if (recordRenderer != null) {
            configureRecord(recordRenderer);
        }
    }

    protected void configureRecord(BaseRenderer cutSizeRenderer) {
        // Both video dimensions pass through MediaUtil.getVideoSize, and the same pair is used as
        // surface and texture size for the recorder.
        int width = MediaUtil.getVideoSize(videoConfig.width);
        int height = MediaUtil.getVideoSize(videoConfig.height);
        cutSizeRenderer.setSurfaceSize(width, height);
        cutSizeRenderer.setTextureSize(width, height);
        cutSizeRenderer.setRotation(1);
        cutSizeRenderer.setMirrored(mirrored);
    }

    protected int getFrameTexture() {
        return frameBuffer != null ? frameBuffer.getTexture() : -1;
    }

    /**
     * Preview reads the same frame-buffer texture as recording unless a subclass overrides this.
     */
    protected int getPreviewTexture() {
        return getFrameTexture();
    }

    protected void drawToScreen(int texture) {
        texture = applyFilters(texture);
        texture = passThrough(texture);
        // The preview filter is handed frameBuffer and the processed texture; previewRenderer
        // later draws getPreviewTexture, which reads that same frame buffer.
        previewFilter.renderWithFilter(true, frameBuffer, texture);
    }

    @Override
    public void onDrawFrame(GL10 gl10) {
        // updatePts must run before renderFrame so that consumePts inside it sees the pts fetched
        // for this frame.
        updatePts();
        renderFrame(gl10);
        if (DebugFlags.isDebug()) {
            frameCount++;
            long currentTime;
            // Debug-only frame rate: the first call only sets lastFpsTime; afterwards, once at
            // least a second has passed, it logs frames per second, for example 31 frames over
            // 1033 ms gives 30.0, and restarts the count.
            if (lastFpsTime == 0) {
                lastFpsTime = System.currentTimeMillis();
            } else {
                currentTime = System.currentTimeMillis();
                long diff = currentTime - lastFpsTime;
                if (diff >= 1000) {
                    lastFpsTime = currentTime;
                    Log.i("FPS_STATISTIC", "render frame rate is " + (frameCount * 1000.0d / diff));
                    frameCount = 0;
                }
            }
        }
    }

    /**
     * Fetches a pts only when the previous one was consumed, multiplying the provider value by
     * 1000, so 40 becomes 40000. Without a recorder or provider the slot is still marked filled,
     * so framePts keeps its last value, which is -1 before any fetch.
     */
    public void updatePts() {
        if (needsPts) {
            needsPts = false;
            if (recordRenderer != null) {
                PtsProvider ptsProvider = recordRenderer.getPtsProvider();
                if (ptsProvider != null) {
                    framePts = ptsProvider.getPts() * 1000L;
                }
            }
        }
    }

    /**
     * Returns -1 when nothing was fetched since the last consume, and a negative pts makes the
     * encoder skip its timestamped swap.
     */
    private long consumePts() {
        if (!needsPts) {
            needsPts = true;
            return framePts;
        }
        return -1;
    }

    private void renderFrame(GL10 gl10) {
        long pts = consumePts();
        if (firstPreviewFrame) {
            TimeStatLogger.getInstance().logElapsedNamed(TimeStatLogger.TimingStage.ConstructShortVideoRecorder.getLabel(), "begin onDrawFrame of render");
        }
        if (recordRenderer != null && recordFirstFrame) {
            TimeStatLogger.getInstance().logElapsedNamed(TimeStatLogger.TimingStage.CallStartRecord.getLabel(), "begin onDrawFrame of record");
        }
        runPreDrawTasks();
        drawLock.lock();
        if (recordRenderer != null) {
            if (recordFirstFrame) {
                TimeStatLogger.getInstance().logElapsedNamed(TimeStatLogger.TimingStage.CallStartRecord.getLabel(), "begin glFinish");
            }
            // glFinish blocks until this context's queued GL commands complete, so the record pass
            // starts from finished frame-buffer contents.
            GLES20.glFinish();
            if (recordFirstFrame) {
                TimeStatLogger.getInstance().logElapsedNamed(TimeStatLogger.TimingStage.CallStartRecord.getLabel(), "end glFinish");
            }
            recordRenderer.setPts(pts);
            // The texture passed is the frame buffer's as left by the previous draw, because this
            // draw's camera image is latched and processed further down.
            recordRenderer.drawFrame(getFrameTexture());
            if (recordFirstFrame) {
                TimeStatLogger.getInstance().logElapsedNamed(TimeStatLogger.TimingStage.CallStartRecord.getLabel(), "end RecordRenderer.render");
            }
            drawCount++;
            if (recordFirstFrame) {
                TimeStatLogger.getInstance().logElapsedNamed(TimeStatLogger.TimingStage.CallStartRecord.getLabel(), TimeStatLogger.TimingStage.RecordFirstFrame.getLabel());
                recordFirstFrame = false;
            }
        } else {
            // Re-arms first-frame timing so that the next recording logs its start again.
            recordFirstFrame = true;
        }
        if (frameCopier != null) {
            GLES20.glFinish();
            frameCopier.setTextureTarget(getFrameTexture());
            frameCopier.copyFrame();
            drawCount++;
        }
        drawLock.unlock();
        frameLock.lock();
        // Only a frame flagged by onFrameAvailable is latched; otherwise the previous camera image
        // and texture matrix are drawn again.
        if (frameAvailable) {
            surfaceTexture.updateTexImage();
            // The SurfaceTexture transform for the latched image is written straight into the
            // camera filter's texture matrix, which the camera pass then uses.
            surfaceTexture.getTransformMatrix(cameraFilter.getTexMatrix());
            frameAvailable = false;
        }
        frameLock.unlock();
        drawToScreen(textureId);
        if (previewRenderer != null) {
            previewRenderer.drawFrame(getPreviewTexture());
        }
        runPostDrawTasks();
        if (firstPreviewFrame) {
            TimeStatLogger.getInstance().logElapsedNamed(TimeStatLogger.TimingStage.ConstructShortVideoRecorder.getLabel(), TimeStatLogger.TimingStage.PreviewFirstFrame.getLabel());
            firstPreviewFrame = false;
        }
    }

    /**
     * Only the record callback is released here.
     */
    @Override
    public void release() {
        if (recordCallback != null) {
            this.recordCallback.release();
        }
    }

    protected int applyFilters(int texture) {
        // The frame buffer is created lazily and replaced whenever frameWidth or frameHeight no
        // longer match its size, for example after a subclass changes the frame size.
        if (frameBuffer == null || frameBuffer.getWidth() != frameWidth || frameBuffer.getHeight() != frameHeight) {
            if (frameBuffer != null) {
                frameBuffer.release();
            }
            frameBuffer = new DoubleFrameBuffer(frameWidth, frameHeight, false);
        }
        updateMatrix();
        texture = cameraFilter.renderWithFilter(true, frameBuffer, texture, mvpMatrix);
        // If the camera pass left a GL error, the watermark and callback passes are skipped and
        // the camera output is returned unchanged.
        if (GLES20.glGetError() == 0) {
            texture = bitmapFilter.apply(true, frameBuffer, texture);
            if (recordCallback != null) {
                // The callback is told the frame size on every frame before it processes the
                // texture, and its result becomes the returned texture.
                recordCallback.onSizeChanged(frameWidth, frameHeight);
                return recordCallback.process(texture);
            }
        }
        return texture;
    }

    /**
     * Drains the queue while holding its lock, so tasks queued from this thread during the drain
     * run in the same pass.
     */
    private void runPreDrawTasks() {
        synchronized (preDrawTasks) {
            while (!preDrawTasks.isEmpty()) {
                preDrawTasks.removeFirst().run();
            }
        }
    }

    private void runPostDrawTasks() {
        synchronized (postDrawTasks) {
            while (!postDrawTasks.isEmpty()) {
                postDrawTasks.removeFirst().run();
            }
        }
    }

    private void setupSurfaceTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        surfaceTexture = new SurfaceTexture(textureId);
        surfaceTexture.setOnFrameAvailableListener(this);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // The camera texture is an external OES texture, the kind SurfaceTexture writes to,
        // sampled with linear filtering and clamped at the edges.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    /**
     * Needs recordParams and recordConfig set first. The names do not follow size: in landscape
     * longSide is the larger preview dimension, otherwise the two swap, so a 1280x720 preview in
     * portrait gives longSide 720 and shortSide 1280.
     */
    public void updateSize() {
        int largeSide;
        int shortSide;
        if (recordParams.orientation == RecordOption.Orientation.LANDSCAPE) {
            largeSide = Math.max(recordConfig.getPreviewSize().width, recordConfig.getPreviewSize().height);
            shortSide = Math.min(recordConfig.getPreviewSize().width, recordConfig.getPreviewSize().height);
        } else {
            largeSide = Math.min(recordConfig.getPreviewSize().width, recordConfig.getPreviewSize().height);
            shortSide = Math.max(recordConfig.getPreviewSize().width, recordConfig.getPreviewSize().height);
        }
        this.longSide = largeSide;
        this.shortSide = shortSide;
    }

    @Override
    public void setWatermark(Bitmap bitmap, float alpha) {
        bitmapFilter.setWatermark(bitmap, alpha);
    }

    /**
     * Forwards the flag to the beauty controller's enable switch; the mirrored field read by
     * configureRecord is not changed here.
     */
    @Override
    public void setMirrored(boolean enable) {
        beautyFilter.setBeautyEnabled(enable);
    }

    @Override
    public void setSmoothness(float smoothness) {
        beautyFilter.setLevel(smoothness);
    }

    public RecordMode getRecordMode() {
        return RecordMode.MAIN;
    }

    protected void updateMatrix() {
        if (longSide == lastWidth && shortSide == lastHeight && lastVideoWidth != videoConfig.width && lastVideoHeight != videoConfig.height) {
            return;
        }
        float[] matrix = GlMatrix2.identity();
        // Center-crops the longSide by shortSide camera image into the frameWidth by frameHeight
        // buffer, then multiplies by the camera filter's position matrix into mvpMatrix, which the
        // camera pass draws with.
        GlMatrix2.computeTransform(matrix, GlMatrix2.CENTER_CROP, longSide, shortSide, frameWidth, frameHeight);
        Matrix.multiplyMM(mvpMatrix, 0, matrix, 0, cameraFilter.getPosMatrix(), 0);
    }

    /**
     * Identity hook between the filter passes and the preview draw; a subclass can return a
     * different texture.
     */
    protected int passThrough(int texture) {
        return texture;
    }
}

/*
 * Hosts a RenderSurfaceView whose renderer draws camera frames, either alone (NORMAL) or beside a
 * played video (PK), and drives a CameraManager from the surface's lifecycle. When the surface
 * reports ready, startPreview points the camera at the renderer's SurfaceTexture, installs error
 * and frame callbacks and requests the open; when the surface is destroyed, stopPreview detaches
 * them and requests a stop. setCameraConfiguration must run before the surface becomes ready,
 * because startPreview reads size and facing from that RecordOption. Listener callbacks are posted
 * through a WeakHandler instead of being called inline. Duet setters act only while the renderer
 * is a DuetRenderer.
 */
package com.garbeto.media.facade.record;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.garbeto.media.R;
import com.garbeto.media.effect.RecordCallback;
import com.garbeto.media.facade.MetaDataBuilder;
import com.garbeto.media.camera.config.CameraManager;
import com.garbeto.media.render.DuetRenderer;
import com.garbeto.media.render.FrameRenderer;
import com.garbeto.media.render.MainRenderer;
import com.garbeto.media.shortvideo.decoder.DuetListener;
import com.garbeto.media.ui.RenderSurfaceView;
import com.garbeto.media.utils.WeakHandler;

public class RenderCameraView extends FrameLayout {
    private Context context;
    private CameraManager cameraManager;
    private RenderSurfaceView surfaceView;

    /**
     * 0 until the first sampled frame; later frames compare the current time against it to
     * throttle sampling.
     */
    private long lastVolumeTime = 0;
    private WeakHandler handler;

    private boolean mirrored = false;
    private FrameRenderer renderer;
    private RecordCallback effectProcessor;
    RecordOption config;
    private VolumeListener volumeListener;
    /**
     * Minimum milliseconds between samples; nothing in this class sets it, so at 0 every frame
     * after the first qualifies.
     */
    private long volumeInterval;
    /**
     * True while surfaceView is a child; setRenderType adds a new surface view only while this
     * holds, so one built while detached waits for attachSurface.
     */
    private boolean surfaceAttached = true;
    /**
     * Guards stopPreview, so a second stop, or a stop before any start, does nothing.
     */
    private boolean cameraStarted;
    private CameraListener cameraOpenListener;
    /**
     * Width over height, 9/16 by default or taken from lf_aspect_ratio; onMeasure uses it to fill
     * in a loosely constrained side.
     */
    private float aspectRatio = 9.0f / 16.0f;
    private float slimFaceLevel = 0.5f;
    private FrameRenderer.Mode renderType = FrameRenderer.Mode.NORMAL ;

    private RecordMode renderMode;

    /**
     * -1 until startPreview copies the RecordOption size in.
     */
    private int previewWidth = -1;
    private int previewHeight = -1;


    private boolean surfaceReady = false;
    /**
     * Set by CameraErrorHandler and never reset in this class; once true, preview frames are
     * ignored.
     */
    private boolean cameraError = false;

    public RenderCameraView(Context context) {
        super(context);
        this.context = context;
        cameraManager = new CameraManager();
        // This constructor reads no attributes, so it keeps the NORMAL render type and the 9/16
        // ratio.
        initView();
    }

    public RenderCameraView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RenderCameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.context = context;
        cameraManager = new CameraManager();
        // Must precede initView, since initView builds the renderer for the render type read here.
        readAttributes(attrs);
        initView();
    }

    public void setVolume(float volume){
        if(renderer != null){
            renderer.setWhiteness(volume);
        }
    }

    public void setEffectProcessor(RecordCallback processor) {
        this.effectProcessor = processor;
        if (renderer != null){
            renderer.setRecordCallback(processor);
        }
    }

    private void initView() {
        this.handler = new WeakHandler();
        setRenderType(renderType);
        // Added once: it resizes whichever renderer setRenderType made last.
        cameraManager.addListener(new com.garbeto.media.camera.config.CameraListener() {
            @Override
            public void onCameraEvent(com.garbeto.media.camera.config.CameraListener.CameraEvent event, int param1, int param2) {
                if (event == com.garbeto.media.camera.config.CameraListener.CameraEvent.previewSize) {
                    ((MainRenderer) renderer).updateSize();
                }
            }
        });
    }

    public void setRenderType(FrameRenderer.Mode renderType) {
        // The old surface view is replaced, so settings made on the old renderer (lookup, beauty,
        // duet source) do not carry over; only the camera manager, config and effect processor are
        // applied again below.
        if (surfaceView != null) {
            removeView(surfaceView);
            surfaceView = null;
        }
        this.renderType = renderType;
        surfaceView = new RenderSurfaceView(context);
        surfaceView.setSurfaceListener(surfaceListener);

        if (renderType == FrameRenderer.Mode.NORMAL) {
            renderer = new MainRenderer(surfaceView);
            reportRenderMode(RecordMode.MAIN);
        } else if (renderType == FrameRenderer.Mode.PK) {
            renderer = new DuetRenderer(surfaceView);
            reportRenderMode(RecordMode.DUET);
        }

        // When reached from a constructor, config is still null here, so setCameraConfiguration
        // must follow to hand real options to the renderer.
        MainRenderer mainRenderer = (MainRenderer) renderer;
        mainRenderer.setRecordConfig(cameraManager);
        mainRenderer.setRecordParams(config);
        renderer.setRecordCallback(effectProcessor);
        surfaceView.setupRenderer(renderer);
        LayoutParams lp = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // While detached, the view is built but kept out of the layout until attachSurface adds
        // it.
        if (surfaceAttached) {
            addView(surfaceView, lp);
        }
    }

    public void setRenderMode(RecordMode mode) {
        // The mode is stored and reported even when the renderer is not a DuetRenderer; only a
        // DuetRenderer receives it.
        this.renderMode = mode;
        reportRenderMode(mode);
        if (surfaceView == null) {
            return;
        }
        if (renderer instanceof DuetRenderer) {
            ((DuetRenderer) renderer).setRecordMode(mode);
        }
    }

    public RecordMode getRenderMode() {
        return renderMode;
    }

    public void setDuetFinishLister(DuetListener duetListener) {
        // Like the other duet setters, the value is dropped, not stored, unless the current
        // renderer is a DuetRenderer, so call these after setRenderType(PK).
        if (surfaceView == null) {
            return;
        }
        if (renderer instanceof DuetRenderer) {
            ((DuetRenderer) renderer).setCallback(duetListener);
        }
    }

    public void setPkRightViewToPlayMode(boolean isPlayMode) {
        if (surfaceView == null) {
            return;
        }
        if (renderer instanceof DuetRenderer) {
            ((DuetRenderer) renderer).setMainEnabled(isPlayMode);
        }
    }

    public void setPkRightViewState(DuetRenderer.PlayState state) {
        if (surfaceView == null) {
            return;
        }
        if (renderer instanceof DuetRenderer) {
            ((DuetRenderer) renderer).setPkPlayState(state);
        }
    }

    /**
     * The video played beside the camera in the PK render type.
     */
    public void setDuetDataSource(String path) {
        if (surfaceView == null) {
            return;
        }
        if (renderer instanceof DuetRenderer) {
            ((DuetRenderer) renderer).setDataSource(path);
        }
    }

    public void setDuetSpeed(float speed) {
        if (surfaceView == null) {
            return;
        }
        if (renderer instanceof DuetRenderer) {
            ((DuetRenderer) renderer).setSpeed(speed);
        }
    }

    private void readAttributes(AttributeSet attrs){
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RenderCameraView);
        aspectRatio = ta.getFloat(R.styleable.RenderCameraView_lf_aspect_ratio, 9.0f / 16.0f);
        int renderTypeValue = ta.getInt(R.styleable.RenderCameraView_lf_render_type, FrameRenderer.Mode.NORMAL.ordinal());
        // The integer attribute is compared with enum ordinals, so any value other than PK's
        // ordinal, unknown ones included, means NORMAL.
        if (renderTypeValue == FrameRenderer.Mode.PK.ordinal()) {
            renderType = FrameRenderer.Mode.PK;
        } else {
            renderType = FrameRenderer.Mode.NORMAL;
        }
        ta.recycle();
    }

    public SurfaceTexture getSurfaceTexture() {
        return renderer.getSurfaceTexture();
    }

    public FrameRenderer getRenderer() {
        return renderer;
    }

    public void stopPreview() {
        if (!cameraStarted) {
            return;
        }
        // Callbacks and the texture are cleared before the stop request, so no further frames or
        // errors reach this view.
        cameraManager.setErrorCallback(null);
        cameraManager.setPreviewCallback(null);
        cameraManager.setSurfaceTexture(null);
        cameraManager.requestStop();
        cameraStarted = false;
    }

    @Override
    public void setVisibility( int visibility ) {
        int appoint = getVisibility();
        // Returning early on an unchanged value avoids adding or removing the surface view twice.
        if( appoint == visibility ) {
            return;
        }
        switch ( visibility ) {
            case VISIBLE:
                attachSurface();
                break;
            case INVISIBLE:
            case GONE:
                detachSurface();
                break;
        }
        super.setVisibility( visibility );
    }

    public void setCameraOpenListener(CameraListener listener) {
        cameraOpenListener = listener;
    }

    public void setPreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
    }

    public boolean isCameraError() {
        return cameraError;
    }

    private void attachSurface() {
        if (!surfaceAttached) {
            LayoutParams lp = new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            // Index 0 keeps the preview beneath any other children of this layout.
            addView(surfaceView, 0, lp);
            surfaceAttached = true;
        }
    }

    private void detachSurface() {
        if (surfaceAttached){
            removeView(surfaceView);
            surfaceAttached = false;
        }
    }

    /**
     * Ties the camera to the surface: ready opens the preview on the renderer's texture, destroyed
     * stops it, and surfaceReady mirrors that state.
     */
    private RenderSurfaceView.SurfaceListener surfaceListener = new RenderSurfaceView.SurfaceListener() {
        @Override
        public void onSurfaceReady() {
            surfaceReady = true;
            startPreview(getSurfaceTexture());
        }

        @Override
        public void onSurfaceDestroyed() {
            surfaceReady = false;
            stopPreview();
        }
    };

    public void setEnableBeautyColor(boolean enable) {
        renderer.setMirrored(enable);
    }

    public void setSlimFace(float level) {
        renderer.setBeauty(level);
    }

    public void setLookup(final Bitmap bitmap) {
        applyLookup(bitmap, 1F);
    }

    public void applyLookup(final Bitmap bitmap, float alpha) {
        final Bitmap lookup = bitmap;
        // A null bitmap passes true to setBeautyLookup and a bitmap passes false; setLookup calls
        // this with alpha 1.
        if (lookup == null) {
            setBeautyLookup(true);
        } else {
            setBeautyLookup(false);
        }
        // The renderer update is queued on the surface view instead of running on the caller's
        // thread, with lookup and alpha captured for it.
        surfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.setWatermark(lookup, alpha);
            }
        });
    }

    public int getFacing() {
        return cameraManager.getFacing();
    }

    public void setZOrderMediaOverlay(boolean isOverlay) {
        if (surfaceView != null) {
            surfaceView.setZOrderMediaOverlay(isOverlay);
        }
    }

    /**
     * Zoom, flash and focus take effect while the camera previews.
     */
    public void setZoom(int level) {
        cameraManager.requestZoom(level);
    }

    public void setFlashEnabled(boolean on) {
        cameraManager.requestFlash(on);
    }

    /**
     * x and y are 0..1 across the view.
     */
    public void focusAt(float x, float y) {
        cameraManager.requestFocus(x, y);
    }

    public int getZoom() {
        // Returns -1 while CameraManager has no camera parameters.
        if (cameraManager.getCameraParams() != null) {
            return cameraManager.getCameraParams().getZoom();
        }
        return -1;
    }

    private void startPreview(SurfaceTexture texture) {
        // Overwrites any earlier setPreviewSize with the config's size, so config must be set
        // before the surface is ready.
        setPreviewSize(config.width, config.height);
        cameraManager.setSurfaceTexture(texture);
        cameraManager.setErrorCallback(new CameraErrorHandler());
        cameraManager.setPreviewCallback(new PreviewCallbackHandler());
        cameraManager.requestOpen(previewWidth, previewHeight);
        // FRONT selects camera 0; BACK, or any other value, selects camera 1.
        int facing = (config.facing == RecordOption.ReadyListener.FRONT) ? 0 : 1;
        cameraManager.selectCamera(facing);
        // onCameraOpened is posted once the requests are issued, not from a CameraManager
        // callback.
        if (cameraOpenListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    cameraOpenListener.onCameraOpened();
                }
            });
        }
        cameraStarted = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        // when only one side is fixed, derive the other one from the aspect ratio
        if (widthMode == View.MeasureSpec.EXACTLY && heightMode == View.MeasureSpec.AT_MOST) {
            // E.g. an EXACTLY width of 1080 with ratio 9/16 gives a height of 1080 / 0.5625 =
            // 1920.
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec((int) (widthSize / aspectRatio), View.MeasureSpec.EXACTLY);
        } else if (widthMode == View.MeasureSpec.AT_MOST && heightMode == View.MeasureSpec.EXACTLY) {
            // E.g. an EXACTLY height of 1920 gives a width of 1920 * 0.5625 = 1080; any other pair
            // of modes passes through unchanged.
            widthMeasureSpec = View.MeasureSpec.makeMeasureSpec((int) (heightSize * aspectRatio), View.MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setCameraConfiguration(RecordOption config) {
        this.config = config;
        // Also pushes the options into an existing MainRenderer; the camera picks up size and
        // facing only at the next startPreview.
        if (renderer instanceof MainRenderer) {
            ((MainRenderer) renderer).setRecordParams(config);
        }
    }

    class PreviewCallbackHandler implements Camera.PreviewCallback {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            RenderCameraView.this.processPreviewFrame(data, camera);
        }
    }

    private void processPreviewFrame(byte[] data, Camera camera) {
        // Frames are ignored unless the camera is previewing and no error has been reported.
        if (!cameraManager.isPreviewing() || isCameraError()) {
            return;
        }
        Camera.Size size;
        // If reading the parameters throws, the frame is skipped.
        try {
            size = camera.getParameters().getPreviewSize();
        } catch (Throwable e) {
            ThrowableExtension.printStackTrace(e);
            return;
        }
        if (volumeListener == null || size == null) {
            return;
        }
        // The first qualifying frame only starts the clock; sampling begins on a later frame once
        // volumeInterval has passed.
        if (lastVolumeTime == 0) {
            this.lastVolumeTime = System.currentTimeMillis();
        } else if (System.currentTimeMillis() - lastVolumeTime >= volumeInterval) {
            long volumeSum = 0;
            this.lastVolumeTime = System.currentTimeMillis();
            // Samples run along both diagonals: for a 640x480 preview the factor is 0.75, so
            // column 100 reads rows 75 and 405, one byte from each, masked to 0..255.
            float factor = 1.0f * size.height / size.width;
            for (int j = 0; j < size.width; ++j) {
                final float dv = j * factor;
                int topRow = Math.round(dv);
                int bottomRow = size.height - Math.round(dv);

                volumeSum += (data[topRow * size.width + j] & 0xFF);
                volumeSum += (data[bottomRow * size.width + j] & 0xFF);
            }
            // The sum and width go to the handler, so the listener runs outside this frame
            // callback.
            handler.post(new VolumeUpdate(volumeSum, size.width));
        }
    }

    class VolumeUpdate implements Runnable {
        long volumeSum;
        int frameWidth;

        VolumeUpdate(long volumeSum, int frameWidth) {
            this.volumeSum = volumeSum;
            this.frameWidth = frameWidth;
        }

        @Override
        public void run() {
            // Dividing by two samples per column gives the mean byte, 0..255; e.g. a sum of 122880
            // over width 640 gives 96.
            volumeListener.onVolume((int) (volumeSum / (2 * frameWidth)));
        }
    }

    class CameraErrorHandler implements Camera.ErrorCallback {
        @Override
        public void onError(int error, Camera camera) {
            // The flag is set before posting, so later preview frames are dropped at once.
            cameraError = true;
            final int code;
            // The platform code is translated: unknown error becomes 6, server died 7, anything
            // else 8; only the translated code reaches the listener.
            switch (error) {
                case Camera.CAMERA_ERROR_UNKNOWN: {
                    code = 6;
                    break;
                }
                case Camera.CAMERA_ERROR_SERVER_DIED: {
                    code = 7;
                    break;
                }
                default: {
                    code = 8;
                    break;
                }
            }
            if (cameraOpenListener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        cameraOpenListener.onCameraError(code);
                    }
                });
            }
        }
    }

    public void setBeautyLookup(boolean show) {
        renderer.setMirrored(show);
    }

    public void setBeautyLevel(float lvl) {
        renderer.setSmoothness(lvl);
    }

    /**
     * Stores the mode name under group base, key rendermode, when a renderer is created and on
     * each setRenderMode.
     */
    private void reportRenderMode(RecordMode mode) {
        MetaDataBuilder.getInstance().putInGroup("base", "rendermode", mode.name());
    }

    public float getSourceWidhtHeightRatio() {
        return aspectRatio;
    }
}

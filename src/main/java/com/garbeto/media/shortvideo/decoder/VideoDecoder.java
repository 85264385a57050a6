/*
 * Decodes the video track of a file into a surface owned by a GlRenderer and exposes frames as
 * texture ids through TextureProvider. Decoding is driven by each getFrame call on the caller's
 * thread. The expected order is setPath, then attachSurface (which creates the renderer whose
 * surface createCodec needs), then prepare, start, repeated getFrame, and finally stop and
 * releaseResources. getFrame either runs decodeUntil for a pending requestSeek or does one
 * feedInput and drainOutput pass. It then returns currentFrame only when the renderer signalled a
 * new frame, the stream ended or the caller forced it.
 */
package com.garbeto.media.shortvideo.decoder;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.opengl.EGLSurface;
import android.os.Handler;
import android.os.Looper;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.garbeto.media.gles.EglContextManager;
import com.garbeto.media.codec.CodecFactory;
import com.garbeto.media.codec.CodecWrapper;
import com.garbeto.media.gl.GlMatrix;
import com.garbeto.media.gl.GlRenderer;
import com.garbeto.media.shortvideo.metadata.VideoMetadata;
import com.garbeto.media.utils.MediaUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * VIDEO Decoder
 */
@TargetApi(18)
public class VideoDecoder implements TextureProvider {
    // Shared by the caller and decoder thread
    private AtomicBoolean frameAvailable = new AtomicBoolean();
    private String sourcePath;
    private MediaExtractor extractor;
    private CodecWrapper codecWrapper;
    private ByteBuffer[] inputBuffers;

    // State
    private volatile boolean seekPending;
    private volatile boolean started;
    private volatile boolean paused;
    private volatile boolean inputEnded;
    /**
     * Set once a buffer carrying END_OF_STREAM is drained; start, seekTo and requestSeek clear it.
     */
    private boolean outputEnded = false;
    private boolean hasVideoTrack = false;
    private boolean glReady = false;
    private boolean frameReady;
    private int videoTrackIndex;
    private TextureProvider.FrameCallback frameListener;
    private TextureProvider.ReadyListener eventListener;

    private TextureProvider.Frame currentFrame = null;
    /**
     * -1 means no output buffer has been drained yet; the first drained buffer's time becomes the
     * origin for toRelativeTime.
     */
    private long firstPresentationTimeUs = -1;
    private int width;
    private int height;
    private long seekTargetUs;
    private PlayerEvents.OnErrorListener errorListener;
    private int errorCode;
    /**
     * While set, drainOutput still renders frames before skipUntilUs but neither makes them
     * currentFrame nor notifies frameListener.
     */
    private volatile boolean waitingForKeyFrame = false;
    private long skipUntilUs;
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private int frameRate;
    /**
     * Starts as identity; getFrame passes it to the renderer whenever it returns a frame.
     */
    private final float[] transformMatrix = GlMatrix.identity();
    private GlRenderer glRenderer;

    VideoDecoder() {
    }

    @Override
    public void setErrorListener(PlayerEvents.OnErrorListener eventListener) {
        this.errorListener = eventListener;
    }

    @Override
    public void setFrameCallback(FrameCallback frameListener) {
        this.frameListener = frameListener;
    }

    @Override
    public void setReadyListener(ReadyListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * On IOException codecWrapper is not assigned, and errorCode 2 is posted to errorListener
     * through a main-looper Handler, so the listener runs on the main thread; prepare then reports
     * failure.
     */
    private void createCodec(MediaFormat format) {
        try {
            this.codecWrapper = CodecFactory.createDecoderWithSurface(format, glRenderer.getSurface());
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
            errorCode = 2;
            if (errorListener != null) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        errorListener.onError(errorCode);
                    }
                });
            }
        }
    }

    @Override
    public void attachSurface(EglContextManager eglCore, EGLSurface window) {
        glRenderer = new GlRenderer();
        // The listener may fire on another thread; it only raises the flags that getFrame and
        // hasNewFrame read.
        glRenderer.setOnFrameAvailableListener(st -> {
            frameReady = true;
            frameAvailable.set(true);
        });

        // A placeholder frame with the renderer's texture and the time in bufferInfo, which is 0
        // before anything has been decoded.
        currentFrame = new Frame(glRenderer.getTextureId(), bufferInfo.presentationTimeUs);
        hasVideoTrack = true;
    }

    @Override
    public void setSize(int width, int height) {

    }

    @Override
    public void setPath(String path) {
        this.sourcePath = path;
    }

    @Override
    public boolean hasNewFrame() {
        return frameReady;
    }

    @Override
    public boolean isRealtime() {
        return true;
    }

    /**
     * Prepare for video playback.
     */
    @Override
    public boolean prepare() {
        boolean created = false;
        firstPresentationTimeUs = -1;
        MediaExtractor _extractor = null;
        try {
            _extractor = MediaUtil.createExtractor(sourcePath);
            // Opens a fresh extractor and selects the video track; when no track is found the
            // extractor is released and false is returned.
            videoTrackIndex = MediaUtil.getAndSelectVideoTrackIndex(_extractor);

            if (videoTrackIndex != -1) {
                created = true;
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

        if (videoTrackIndex == -1) {
            if (_extractor != null) {
                _extractor.release();
            }
            return false;
        }
        if (created) {
            MediaFormat format = _extractor.getTrackFormat(videoTrackIndex);
            int width = format.getInteger(MediaFormat.KEY_WIDTH);
            int height = format.getInteger(MediaFormat.KEY_HEIGHT);

            if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                this.frameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
            }

            if (format.containsKey("rotation-degrees")) {
                int rotation = format.getInteger("rotation-degrees");

                // Rotated streams swap dimensions so width and height describe the displayed
                // picture; for example, a 1920x1080 track with rotation 90 reports width 1080 and
                // height 1920.
                if (rotation == 90 || rotation == 270) {
                    width = format.getInteger(MediaFormat.KEY_HEIGHT);
                    height = format.getInteger(MediaFormat.KEY_WIDTH);
                }
            }
            this.width = width;
            this.height = height;

            try {
                // Built only to check that the file's metadata can be read; a failure marks
                // preparation as failed, but the extractor and codec are still set up.
                new VideoMetadata(sourcePath, false);
            } catch (Exception e) {
                created = false;
            }
            this.extractor = _extractor;
            createCodec(format);
            if (codecWrapper == null) {
                created = false;
            }
        }
        // isPrepared needs both this flag and hasVideoTrack, which attachSurface sets.
        this.glReady = created;
        return created;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public long toRelativeTime(long time) {
        // Example: first output at 33,000 µs and time 100,000 µs gives 67,000; before any output
        // has been drained it returns 0.
        if (firstPresentationTimeUs != -1) {
            return time - firstPresentationTimeUs;
        }
        return 0;
    }

    /**
     * Update Texture Transform Matrix.
     */
    private void updateTransform(float[] matrix) {
        glRenderer.setMatrix(matrix);
    }

    @Override
    public void start() {
        // Ignored once started. It rewinds to the closest sync sample to time 0 and clears the end
        // flags before the codec starts, then caches the input buffers that feedInput and
        // decodeUntil use.
        if (started) {
            return;
        }
        frameAvailable.set(false);
        outputEnded = false;
        extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        started = true;
        inputEnded = false;
        codecWrapper.start();
        inputBuffers = codecWrapper.getInputBuffers();
    }

    @Override
    public boolean isEndOfStream() {
        return outputEnded;
    }

    @Override
    public boolean isPrepared() {
        return hasVideoTrack && glReady;
    }

    /**
     * Sets paused and inputEnded, which makes feedInput return early so only input already queued
     * keeps draining; disableLoop clears both to resume feeding.
     */
    @Override
    public synchronized void enableLoop() {
        if (!started) {
            return;
        }
        if (paused) {
            return;
        }
        setPaused();
    }

    @Override
    public synchronized void disableLoop() {
        if (!started) {
            return;
        }
        if (!paused) {
            return;
        }
        inputEnded = false;
        clearPaused();
    }

    @Override
    public synchronized void stop() {
        // Stops only the codec; the extractor and renderer remain until releaseResources.
        codecWrapper.stop();
        frameReady = false;
    }

    @Override
    public void onStop() {

    }

    @Override
    public void releaseResources() {
        codecWrapper.release();
        extractor.release();
        glRenderer.release();
    }

    @Override
    public boolean isSeekable() {
        return true;
    }

    /**
     * Seeks at once on the caller's thread. The extractor moves to the sync sample at or before
     * pos and the flush drops queued codec data, so the next decoded frames start at that sync
     * sample, which may be earlier than pos.
     */
    @Override
    public void seekTo(long pos) {
        long seekTime = pos;
        inputEnded = false;
        extractor.seekTo(seekTime, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        codecWrapper.flush();
        outputEnded = false;
        frameAvailable.set(false);
    }

    private void setPaused() {
        inputEnded = true;
        paused = true;
    }

    @Override
    public void requestSeek(long timeUs) {
        // Only records the target; the next getFrame does the work through decodeUntil.
        seekPending = true;
        this.seekTargetUs = timeUs;
        // force to reset end flag
        outputEnded = false;
    }

    /**
     * Blocks the caller until a frame at or after targetUs is rendered or the end of stream is
     * drained. Example: for a target of 1,500,000 µs with the previous sync sample at 1,000,000
     * µs, frames from 1,000,000 µs up to just before the target are rendered to the surface
     * without becoming currentFrame. The first frame at or past 1,500,000 µs becomes currentFrame
     * and fires onFrameAvailable.
     */
    private void decodeUntil(long targetUs) {
        inputEnded = false;
        extractor.seekTo(targetUs, 0);
        codecWrapper.flush();

        while (true) {
            // Once END_OF_STREAM has been queued, no more input is dequeued; the loop keeps
            // draining output until the end reaches it.
            int inIndex = inputEnded ? -1 : codecWrapper.dequeueInputBuffer(12000);
            if (inIndex >= 0) {
                ByteBuffer buffer = inputBuffers[inIndex];
                int sampleSize = extractor.readSampleData(buffer, 0);
                long presentationTimeUs = extractor.getSampleTime();

                if (sampleSize >= 0) {
                    int flags = 0;
                    if (extractor.getSampleFlags() > 0) {
                        flags = extractor.getSampleFlags();
                    }
                    codecWrapper.queueInputBuffer(inIndex, 0, sampleSize, presentationTimeUs, flags);
                    extractor.advance();
                } else {
                    codecWrapper.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    inputEnded = true;
                }
            }

            int outIndex = codecWrapper.dequeueOutputBuffer(bufferInfo, 12000);
            if (outIndex >= 0) {
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    codecWrapper.releaseOutputBuffer(outIndex, false);
                    continue;
                }

                boolean render = bufferInfo.size != 0;
                long time = bufferInfo.presentationTimeUs;
                if (firstPresentationTimeUs == -1) {
                    firstPresentationTimeUs = time;
                }
                codecWrapper.releaseOutputBuffer(outIndex, render);
                if (render && time >= targetUs) {
                    updateFrame(bufferInfo);
                    if (eventListener != null) {
                        eventListener.onFrameAvailable();
                    }
                    break;
                } else if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    outputEnded = true;
                    currentFrame = null;
                    break;
                }
            }
        }

        seekPending = false;
    }

    private void clearPaused() {
        paused = false;
    }

    @Override
    public TextureProvider.Frame getFrame(boolean update) {
        if (seekPending) {
            decodeUntil(seekTargetUs);
        } else {
            feedInput();
            drainOutput();
        }

        // With no new frame, no end of stream and update false, the caller gets null and the
        // transform is not pushed.
        if (frameAvailable.compareAndSet(true, false) || outputEnded || update) {
            frameReady = false;
            updateTransform(transformMatrix);
            return currentFrame;
        } else {
            return null;
        }
    }

    private void feedInput() {
        if (inputEnded) {
            return;
        }

        // Try to feed more data into the codecWrapper
        for (int index = codecWrapper.dequeueInputBuffer(0); index >= 0; index = codecWrapper.dequeueInputBuffer(0)) {
            ByteBuffer buffer = inputBuffers[index];
            int size = extractor.readSampleData(buffer, 0);
            long presentationTimeUs = extractor.getSampleTime();

            // A negative read size means no samples are left; an empty END_OF_STREAM buffer closes
            // the input.
            if (size < 0) {
                codecWrapper.queueInputBuffer(index, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                inputEnded = true;
            } else {
                int flags = 0;
                if (extractor.getSampleFlags() > 0) {
                    flags = extractor.getSampleFlags();
                }

                codecWrapper.queueInputBuffer(index, 0, size, presentationTimeUs, flags);
                extractor.advance();
            }
        }
    }

    private void drainOutput() {
        try {
            // Takes at most one output buffer per call, waiting with timeout 12000; empty buffers
            // are released unrendered, and exceptions are printed and swallowed so getFrame still
            // returns.
            int index = codecWrapper.dequeueOutputBuffer(bufferInfo, 12000);
            if (index >= 0) {

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    codecWrapper.releaseOutputBuffer(index, false);
                    return;
                }

                boolean render = bufferInfo.size != 0;

                if (firstPresentationTimeUs == -1) {
                    firstPresentationTimeUs = bufferInfo.presentationTimeUs;
                }

                codecWrapper.releaseOutputBuffer(index, render);
                // Only rendered buffers with a presentation time above 0 update currentFrame and
                // notify frameListener, which always receives null.
                if (render && bufferInfo.presentationTimeUs > 0) {
                    if (waitingForKeyFrame) {

                        if (bufferInfo.presentationTimeUs >= skipUntilUs) {
                            waitingForKeyFrame = false;
                            updateFrame(bufferInfo);
                            if (frameListener != null) {
                                frameListener.onFrame(null);
                            }

                        }

                    } else {
                        updateFrame(bufferInfo);
                        if (frameListener != null) {
                            frameListener.onFrame(null);
                        }
                    }
                }

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    // After the end of stream currentFrame is null, so getFrame returns null even
                    // though outputEnded sends it down the returning branch.
                    currentFrame = null;
                    outputEnded = true;
                }
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * The texture id is always the renderer's texture; only the time changes per frame, and
     * frameReady is raised for hasNewFrame.
     */
    private void updateFrame(MediaCodec.BufferInfo presentationTime) {
        int textureId = glRenderer.getTextureId();
        currentFrame = new Frame(textureId, presentationTime.presentationTimeUs);
        frameReady = true;
    }

    /**
     * Current frame Texture Transform Matrix.
     */
    @Override
    public float[] getTransformMatrix() {
        return transformMatrix;
    }

    @Override
    public void onFrameReleased(Frame frame) {

    }

}

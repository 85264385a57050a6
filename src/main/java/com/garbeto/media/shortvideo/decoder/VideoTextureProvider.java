/*
 * Decodes a file's video track with MediaCodec. Each output buffer is rendered onto the Surface
 * given to the constructor, and what is published is a Frame holding texture ID -1 and the
 * buffer's presentation time. Calls go setPath, prepare, start, then repeated getFrame. getFrame
 * either feeds input and takes one output without blocking or, after requestSeek, runs a blocking
 * seekAndDecode. releaseResources also releases that Surface, so this object owns it.
 */
package com.garbeto.media.shortvideo.decoder;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.opengl.EGLSurface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.garbeto.media.codec.CodecFactory;
import com.garbeto.media.codec.CodecWrapper;
import com.garbeto.media.gles.EglContextManager;
import com.garbeto.media.gl.GlMatrix;
import com.garbeto.media.shortvideo.metadata.VideoMetadata;
import com.garbeto.media.utils.MediaUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class VideoTextureProvider implements TextureProvider {

    private CodecWrapper codec;
    private MediaExtractor extractor;
    /**
     * Set by publishFrame and cleared by getFrame's compareAndSet, so each decoded frame is handed
     * out at most once.
     */
    private AtomicBoolean frameAvailable = new AtomicBoolean();
    private String path;
    private Surface surface;
    private int width;
    private int height;
    private int frameRate;
    private boolean endOfStream = false;
    private boolean surfaceAttached = false;
    private boolean prepared = false;
    private Frame currentFrame = null;
    private volatile boolean started;
    private volatile boolean looping = false;
    /**
     * Lasting counterpart of frameAvailable, reported by hasNewFrame; only stop() clears it.
     */
    private volatile boolean frameReady;
    private volatile boolean useSeekTarget = false;
    private long seekTargetUs;
    private int videoTrack;
    private FrameCallback frameCallback;
    private ByteBuffer[] inputBuffers;
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    /**
     * Once true, feedInput queues no more input. It is set at end of stream and by enableLoop, and
     * cleared by seeks, start and disableLoop.
     */
    private volatile boolean inputEnded;
    private ReadyListener readyListener;
    private final float[] transformMatrix = GlMatrix.identity();
    /**
     * Presentation time of the first output after prepare, or -1 before it; toRelativeTime
     * measures from it.
     */
    private long firstPresentationTimeUs = -1L;
    private PlayerEvents.OnErrorListener errorListener;
    private int errorCode;
    private long seekTimeUs;
    private boolean seekRequested;
    private final Object lock = new Object();

    VideoTextureProvider(Surface surface) {
        this.surface = surface;
    }

    @Override
    public void setErrorListener(PlayerEvents.OnErrorListener listener) {
        this.errorListener = listener;
    }

    @Override
    public void setFrameCallback(FrameCallback callback) {
        this.frameCallback = callback;
    }

    @Override
    public void setReadyListener(ReadyListener listener) {
        this.readyListener = listener;
    }

    /**
     * On failure the error listener is called on the main thread and codec is left unassigned,
     * which makes prepare return false.
     */
    private void openCodec(MediaFormat format) {
        CodecWrapper decoder;
        try {
            decoder = CodecFactory.createDecoderWithSurface(format, surface);
        }
        catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
            errorCode = 2;
            if (errorListener != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        errorListener.onError(errorCode);
                    }
                });
            }
            return;
        }
        codec = decoder;
    }

    @Override
    public void attachSurface(EglContextManager manager, EGLSurface surface) {
        this.surfaceAttached = true;
    }

    @Override
    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public boolean hasNewFrame() {
        return frameReady;
    }

    @Override
    public boolean prepare() {
        boolean result = false;
        MediaFormat format;
        MediaExtractor extractor = null;
        firstPresentationTimeUs = -1;
        boolean exist = false;
        try {
            // An exception from extractor creation or track selection is handled like a missing
            // video track: the extractor is released and false is returned.
            extractor = MediaUtil.createExtractor(path);
            videoTrack = MediaUtil.getAndSelectVideoTrackIndex(extractor);
            if (videoTrack != -1) {
                exist = true;
            }
        }
        catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        if (!exist) {
            if (extractor != null) {
                extractor.release();
            }
            return false;
        }
        if (exist) {
            format = extractor.getTrackFormat(videoTrack);
            int width = format.getInteger(MediaFormat.KEY_WIDTH);
            int height = format.getInteger(MediaFormat.KEY_HEIGHT);
            if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                frameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
            }

            if (format.containsKey(MediaFormat.KEY_ROTATION)) {//rotation-degrees
                int rotate = format.getInteger(MediaFormat.KEY_ROTATION);
                // A 90 or 270 degree rotation swaps the reported size: a 1920x1080 stream with
                // rotation 90 reports width 1080 and height 1920.
                if (rotate == 90 || rotate == 270) {
                    width = format.getInteger("height");
                    height = format.getInteger("width");
                }
            }

            this.width = width;
            this.height = height;

            try {
                // Only checks that metadata can be read. On failure the result is false, but the
                // extractor is still kept and the codec opened, so releaseResources is still
                // needed.
                new VideoMetadata(path, false);
            }
            catch (Exception e) {
                exist = false;
            }

            this.extractor = extractor;
            openCodec(format);
            result = exist && codec != null;
        }
        prepared = result;
        return prepared;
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
    public long toRelativeTime(long when) {
        // Example: a first output at 33,333 us and when = 100,000 give 66,667; before any output
        // the result is 0.
        if (firstPresentationTimeUs != -1) {
            return when - firstPresentationTimeUs;
        }
        else {
            return 0;
        }
    }

    @Override
    public void start() {
        // Needs a successful prepare, since extractor and codec are used directly; stop() leaves
        // started set, so a second start() returns at once even after the codec was stopped.
        if (started) {
            return;
        }

        frameAvailable.set(false);
        endOfStream = false;
        extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);

        started = true;
        inputEnded = false;
        codec.start();
        // Input buffers can be fetched only after codec.start().
        inputBuffers = codec.getInputBuffers();
    }

    @Override
    public boolean isEndOfStream() {
        return endOfStream;
    }

    @Override
    public boolean isPrepared() {
        return surfaceAttached && prepared;
    }

    /**
     * enableLoop sets inputEnded so no more input is queued; disableLoop clears it so feedInput
     * resumes.
     */
    @Override
    public synchronized void enableLoop() {
        if (!started) return;
        if (looping) return;
        activateLoop();
    }

    @Override
    public synchronized void disableLoop() {
        if (!started) return;
        if (!looping) return;
        inputEnded = false;
        deactivateLoop();
    }

    @Override
    public synchronized void stop() {
        // Stops the codec without releasing it; releaseResources must still be called.
        codec.stop();
        frameReady = false;
    }

    @Override
    public void seekTo(long micros) {
        // Repositions without decoding. The extractor moves to the sync sample at or before micros
        // and the codec is flushed, so frames from that sync sample onward come out of later
        // getFrame calls.
        inputEnded = false;
        extractor.seekTo(micros, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        codec.flush();
        endOfStream = false;
        frameAvailable.set(false);
    }

    private void activateLoop() {
        inputEnded = true;
        looping = true;
    }

    @Override
    public void requestSeek(long timeUs) {
        // Only records the target; the next getFrame carries out the seek with seekAndDecode on
        // the caller's thread.
        seekRequested = true;
        seekTimeUs = timeUs;
        endOfStream = false;
    }

    /**
     * Blocks until a rendered frame at or after time comes out or the stream ends, with each
     * dequeue waiting up to 12 ms. Example: at 30 fps with a sync sample at 4 s, a seek to 5 s
     * decodes about 30 earlier frames. Those frames are still released with rendering on, so they
     * reach the Surface, but only the first frame at or past 5 s is published.
     */
    public void seekAndDecode(long time) {
        inputEnded = false;
        extractor.seekTo(time, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        codec.flush();
        while (true) {
            int index = inputEnded ? -1 : codec.dequeueInputBuffer(12000);
            if (index >= 0) {
                ByteBuffer buffer = inputBuffers[index];
                int size = extractor.readSampleData(buffer, 0);
                long absoluteTime = extractor.getSampleTime();
                if (size >= 0) {
                    int flags;
                    if (extractor.getSampleFlags() > 0) {
                        flags = extractor.getSampleFlags();
                    }
                    else {
                        flags = 0;
                    }
                    codec.queueInputBuffer(index, 0, size, absoluteTime, flags);
                }
                extractor.advance();
                // After the last sample, an end-of-stream buffer is queued and no more input is
                // requested.
                if (size < 0) {
                    codec.queueInputBuffer(index, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    inputEnded = true;
                }
            }
            index = codec.dequeueOutputBuffer(bufferInfo, 12000);
            if (index >= 0) {
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    codec.releaseOutputBuffer(index, false);
                    continue;
                }

                boolean render = bufferInfo.size != 0;
                long ts = bufferInfo.presentationTimeUs;
                if (firstPresentationTimeUs == -1) {
                    firstPresentationTimeUs = ts;
                }
                codec.releaseOutputBuffer(index, render);

                if (render && ts >= time) {
                    publishFrame(bufferInfo);
                    if (readyListener != null) {
                        readyListener.onFrameAvailable();
                    }
                    break;
                }
                else if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    endOfStream = true;
                    break;
                }
            }
        }
        seekRequested = false;
    }

    private void deactivateLoop() {
        looping = false;
    }

    @Override
    public TextureProvider.Frame getFrame(boolean shouldWait) {
        if (seekRequested) {
            seekAndDecode(seekTimeUs);
        }
        else {
            feedInput();
            readDecodedFrame();
        }
        // At end of stream, the last published frame is returned on every call; it is null if no
        // frame was ever published.
        if (frameAvailable.compareAndSet(true, false) || endOfStream) {
            return currentFrame;
        }
        else {
            return null;
        }
    }

    private void feedInput() {
        if (!inputEnded) {
            // Timeout 0 fills every free input buffer without waiting, and stops when none is free
            // or end of stream has been queued.
            int index = codec.dequeueInputBuffer(0);
            while (index >= 0) {
                ByteBuffer buffer = inputBuffers[index];
                int size = extractor.readSampleData(buffer, 0);
                long absoluteTime = extractor.getSampleTime();
                if (size < 0) {
                    codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    inputEnded = true;
                }
                else {
                    int flags;
                    if (extractor.getSampleFlags() > 0) {
                        flags = extractor.getSampleFlags();
                    }
                    else {
                        flags = 0;
                    }
                    codec.queueInputBuffer(index, 0, size, absoluteTime, flags);
                    extractor.advance();
                }
                index = codec.dequeueInputBuffer(0);
            }
        }
    }

    private void readDecodedFrame() {
        try {
            // Takes at most one output buffer per call and never waits; any exception is printed
            // and the call returns.
            int index = codec.dequeueOutputBuffer(bufferInfo, 0);
            if (index >= 0) {
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    codec.releaseOutputBuffer(index, false);
                    return;
                }

                boolean render = bufferInfo.size != 0;
                if (firstPresentationTimeUs == -1) {
                    firstPresentationTimeUs = bufferInfo.presentationTimeUs;
                }
                codec.releaseOutputBuffer(index, render);
                // A frame at exactly 0 us is rendered but not published. While useSeekTarget is
                // set, frames before seekTargetUs are rendered but dropped until one reaches it.
                if (render && bufferInfo.presentationTimeUs > 0) {
                    if (useSeekTarget) {
                        if (bufferInfo.presentationTimeUs >= seekTargetUs) {
                            useSeekTarget = false;
                            publishFrame(bufferInfo);
                            if (frameCallback != null) {
                                // The callback receives null; the frame itself is fetched through
                                // getFrame.
                                frameCallback.onFrame(null);
                            }
                        }
                    }
                    else {
                        publishFrame(bufferInfo);
                        if (frameCallback != null) {
                            frameCallback.onFrame(null);
                        }
                    }
                }
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    endOfStream = true;
                }
            }
        }
        catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    private void publishFrame(MediaCodec.BufferInfo bufferInfo) {
        frameAvailable.set(true);
        // Texture ID -1 because the image was rendered to the Surface; the time is absolute, so
        // use toRelativeTime for an offset from the first frame.
        currentFrame = new Frame(-1, bufferInfo.presentationTimeUs);
        frameReady = true;
    }

    @Override
    public void setSize(int width, int height) {
    }

    @Override
    public float[] getTransformMatrix() {
        return transformMatrix;
    }

    @Override
    public void onFrameReleased(Frame frame) {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void releaseResources() {
        // Also releases the Surface handed to the constructor, so the caller must not use it
        // afterwards.
        if (codec != null) {
            codec.release();
        }
        extractor.release();
        surface.release();
    }

    @Override
    public boolean isSeekable() {
        return true;
    }

    @Override
    public boolean isRealtime() {
        return true;
    }
}

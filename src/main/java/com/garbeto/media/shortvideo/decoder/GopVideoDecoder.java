/*
 * Plays a video backwards by decoding it one GOP at a time. A range running from a sync sample up
 * to an end time is decoded forward, each frame is copied into its own texture and stacked, and
 * the stack is then queued newest-first so frames come out in reversed time. After each range, the
 * end moves to that range's start and the previous GOP is located, until the first sync sample is
 * reached. A single DecodeThread runs the wait, seek, deliver, feed and drain loop, while caller
 * threads pause, resume and seek through paused, seekPending and seekRequested under seekLock,
 * with codecLock around codec and extractor use. Callers run setPath and attachSurface before
 * prepare, then start.
 */
package com.garbeto.media.shortvideo.decoder;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.opengl.EGLSurface;
import android.os.Handler;
import android.os.Looper;

import com.garbeto.media.gles.EglContextManager;
import com.garbeto.media.codec.CodecFactory;
import com.garbeto.media.codec.CodecWrapper;
import com.garbeto.media.gl.FrameDrawer;
import com.garbeto.media.gl.GlMatrix;
import com.garbeto.media.gl.GlRenderer;
import com.garbeto.media.shortvideo.metadata.VideoMetadata;
import com.garbeto.media.utils.Logger;
import com.garbeto.media.utils.MediaUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 逆序视频解码类，按 gop 逆序解码
 */
@TargetApi(18)
public class GopVideoDecoder implements TextureProvider {

    //是否在解码
    private volatile boolean started;

    //解码线程
    private DecodeThread decodeThread;

    //解码线程相对应的监视器
    private final Object decodeMonitor = new Object();

    //seek 完成后等待解码线程的唤醒条件
    private ReentrantLock seekLock = new ReentrantLock();
    /**
     * Signalled by pauseNotify, requestSeek and handleWait. The decode thread waits on it while
     * paused, and seekTo waits on it until the decode thread has applied a pending seek.
     */
    private Condition seekCondition = seekLock.newCondition();

    //控制 outputbuffer 读写锁
    private ReentrantLock codecLock = new ReentrantLock();
    /**
     * Taken only by onFrameDecode, outside outputLock, around its texture copy.
     */
    private ReentrantLock frameLock = new ReentrantLock();

    //需要解码的文件
    private MediaExtractor extractor;
    private CodecWrapper mediaCodec;
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private ByteBuffer[] inputBuffers;
    private String sourcePath;
    private MediaFormat mediaFormat;

    //屏幕渲染
    private FrameDrawer frameRenderer;
    private final float[] mvpMatrix = GlMatrix.createIdentity();
    private final float[] textureMatrix = GlMatrix.createIdentity();

    //视频轨道
    private int videoTrackIndex;
    private int videoWidth;
    private int videoHeight;
    /**
     * Read from VideoMetadata in prepare; the reverse mapping itself uses duration, not this
     * value.
     */
    private long fileDuration;

    //Egl 相关
    private EglContextManager eglCore;
    private EGLSurface eglSurface;
    private GlRenderer textureBuffer;

    //外部接口设置
    private boolean playing;
    private FrameCallback frameCallback;
    private ReadyListener completionCallback;
    private PlayerEvents.OnErrorListener errorListener;
    /**
     * Read by the Runnable posted in prepareDecoder; set to 2 when the decoder cannot be created.
     */
    private int errorCode;

    //暂停相关
    private volatile boolean paused = false;
    private volatile boolean pauseSeekDone = false;
    /**
     * Set by seekTo while not paused; handleWait on the decode thread performs the extractor seek,
     * clears it and signals seekCondition.
     */
    private volatile boolean seekPending;
    /**
     * Tells the next feedInput to reseek to gopStartPts and flush, discarding what handlePauseSeek
     * decoded ahead of the target.
     */
    private boolean pauseSeeked;
    /**
     * Source pts of the last pause seek. onFrameDecode flushes and drops decoded frames with a
     * larger source pts, then resets this to Integer.MAX_VALUE after the first frame it keeps.
     */
    private long pauseSeekPts;

    //跳转相关
    private long seekTimeUs;
    private long seekPts;
    /**
     * Set with seekPts by requestSeek; the loop sees it and runs handlePauseSeek(seekPts), which
     * clears it.
     */
    private boolean seekRequested;

    //逆序解码相关
    private long startPts;
    /**
     * True once end of stream has been queued to the codec for the current range, or after
     * directSeekTo(0); feedInput then queues nothing.
     */
    private volatile boolean inputFinished;
    /**
     * Set when the range starting at or before startPts has ended; the loop then drains the queue
     * and pauses.
     */
    private boolean decodeFinished;
    /**
     * True while drainOutputReverse holds codecLock; handlePauseSeek returns at once if it sees it
     * set.
     */
    private boolean reversing;
    /**
     * Length used for reversed time: a frame at source pts p is delivered at duration - p.
     */
    private long duration;
    /**
     * Source pts range being decoded. gopStartPts is a sync sample, and gopEndPts is where this
     * range stops and where the next earlier range will end.
     */
    private long gopStartPts;
    private long gopEndPts;
    /**
     * Frames of the current range, with the newest source pts at the head because onFrameDecode
     * inserts at index 0.
     */
    private LinkedList<Frame> gopFrames = new LinkedList<Frame>();
    final int maxFrames = 300;
    /**
     * Finished ranges waiting for delivery, in ascending reversed time; flushGopFrames keeps it
     * below maxFrames - 1 entries by recycling surplus textures.
     */
    private LinkedBlockingQueue<Frame> textureFrameQueue = new LinkedBlockingQueue<Frame>(maxFrames);

    GopVideoDecoder() {
        // Kept large so the skip test in onFrameDecode drops nothing until handlePauseSeek lowers
        // it.
        pauseSeekPts = Integer.MAX_VALUE;
        seekPts = 0;
        seekRequested = false;
        decodeThread = new DecodeThread();
    }

    @Override
    public void setErrorListener(PlayerEvents.OnErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    @Override
    public void setFrameCallback(FrameCallback callback) {
        this.frameCallback = callback;
    }

    @Override
    public void setReadyListener(ReadyListener listener) {
        this.completionCallback = listener;
    }

    @Override
    public boolean isSeekable() {
        return true;
    }

    @Override
    public boolean isRealtime() {
        return false;
    }

    @Override
    public boolean isEndOfStream() {
        return false;
    }

    @Override
    public boolean isPrepared() {
        return false;
    }

    /**
     * Creates a decoder that renders into textureBuffer's surface, so attachSurface must have run
     * first. On IOException it posts error code 2 to the main thread and returns with mediaCodec
     * still null, which prepare reports as failure.
     */
    public void prepareDecoder(VideoMetadata metadata, MediaFormat mediaFormat) {
        this.mediaFormat = mediaFormat;
        //初始化视频解码器
        CodecWrapper codec;
        try {
            codec = CodecFactory.createDecoderWithSurface(mediaFormat, this.textureBuffer.getSurface());
        } catch (IOException e) {
            e.printStackTrace();
            Logger.info("DebugEffectEditor", "Prepare fail, can not init video decode MediaCodec");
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
            return;
        }

        //设置视视频解码
        codec.configure(mediaFormat, this.textureBuffer.getSurface(), null, 0);
        mediaCodec = codec;
        // Scaled by 1000 to the microsecond unit of the extractor sample times it is compared
        // with.
        duration = metadata.getDuration() * 1000L;
    }

    @Override
    public void attachSurface(EglContextManager eglCore, EGLSurface eglSurface) {
        // The GlRenderer made here supplies the decoder's output surface and the texture that
        // renderFrame and onFrameDecode copy from.
        this.textureBuffer = new GlRenderer();
        this.eglCore = eglCore;
        this.eglSurface = eglSurface;
    }

    @Override
    public void setSize(int w, int h) {
    }

    @Override
    public void setPath(String path) {
        this.sourcePath = path;
    }

    /**
     * Opens the extractor and selects the video track, records the display size, then builds the
     * decoder and the FrameDrawer. Returns false if there is no video track, the metadata fails or
     * no decoder was made; the extractor is released in the first two cases.
     */
    @Override
    public boolean prepare() {
        // 初始化 MediaExtractor
        boolean prepared = false;
        MediaExtractor extractor = null;
        try {
            extractor = MediaUtil.createExtractor(this.sourcePath);
            videoTrackIndex = MediaUtil.getAndSelectVideoTrackIndex(extractor);
            if (videoTrackIndex != -1) {
                prepared = true;
            }
        } catch (Exception except) {
            except.printStackTrace();
        }

        if (videoTrackIndex == -1) {
            if (extractor != null) {
                extractor.release();
            }
            return false;
        }

        if (prepared) {
            MediaFormat mediaFormat = extractor.getTrackFormat(videoTrackIndex);
            // 获取宽高大小
            int w = mediaFormat.getInteger("width");
            int h = mediaFormat.getInteger("height");

            // 获取需要翻转的角度
            if (mediaFormat.containsKey("rotation-degrees")) {
                int r = mediaFormat.getInteger("rotation-degrees");

                // A 90 or 270 degree rotation swaps the sizes, so a 1920x1080 track with rotation
                // 90 reports 1080x1920.
                if (r == 90 || r == 270) {
                    w = mediaFormat.getInteger("height");
                    h = mediaFormat.getInteger("width");
                }
            }
            this.videoWidth = w;
            this.videoHeight = h;

            VideoMetadata metadata = null;
            try {
                metadata = new VideoMetadata(this.sourcePath, false);
                fileDuration = metadata.getDuration();
            } catch (Exception e) {
                Logger.error("DebugEffectEditor", "error:" + android.util.Log.getStackTraceString(e));
                prepared = false;
                extractor.release();
                return false;
            }

            this.extractor = extractor;
            this.prepareDecoder(metadata, mediaFormat);
            if (mediaCodec == null) {
                prepared = false;
            }
            // Copies textureBuffer's texture into a separate w x h texture for each frame.
            frameRenderer = new FrameDrawer();
            frameRenderer.setInputTexture(textureBuffer.getTextureId());
            frameRenderer.setSize(w, h);
        }
        return prepared;
    }

    @Override
    public boolean hasNewFrame() {
        // Turns true when the first frame is decoded and false on stop.
        return playing;
    }

    @Override
    public Frame getFrame(boolean readNext) {
        // Frames are pushed through FrameCallback, so nothing is pulled here.
        return null;
    }

    @Override
    public float[] getTransformMatrix() {
        return this.textureMatrix;
    }

    @Override
    public long toRelativeTime(long timeUs) {
        return 0;
    }

    @Override
    public int getWidth() {
        return this.videoWidth;
    }

    @Override
    public int getHeight() {
        return this.videoHeight;
    }

    /**
     * Starts the codec and the decode thread. The started guard makes repeated calls do nothing,
     * and a successful prepare is needed because mediaCodec is used directly.
     */
    @Override
    public void start() {
        if (started) {
            return;
        }

        started = true;
        inputFinished = false;

        mediaCodec.start();
        inputBuffers = mediaCodec.getInputBuffers();

        // 启动解码线程
        decodeThread.start();
    }

    @Override
    public void onStop() {
        // Returns at once when not decoding or paused, otherwise after the decode thread starts
        // another loop pass or ends and calls notifyAll.
        synchronized (decodeMonitor) {
            try {
                if (started && !paused) {
                    decodeMonitor.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public synchronized void enableLoop() {
        if (!started) {
            return;
        }

        //设置暂停
        if (paused) {
            return;
        }

        setPauseState();
    }

    @Override
    public synchronized void disableLoop() {
        if (!started) {
            return;
        }

        if (!paused) {
            return;
        }

        pauseNotify();
    }

    @Override
    public synchronized void stop() {
        Logger.info("DebugEffectEditor", "Stop");
        if (!started) {
            return;
        }

        disableLoop();

        started = false;

        try {
            decodeThread.join(0);
            Logger.info("DebugEffectEditor", "mDecodeThread.join");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        releaseResources();
        playing = false;
    }

    @Override
    public void releaseResources() {
        Logger.info("DebugEffectEditor", "Release");
        started = false;
        Logger.info("DebugEffectEditor", "Release mediacodec.");
        mediaCodec.stop();
        mediaCodec.release();
        Logger.info("DebugEffectEditor", "Release MediaExtractor.");
        extractor.release();
        Logger.info("DebugEffectEditor", "Release TextureFrame queue.");
        returnFrameQueue();
        returnGopFrameQueue();

        if (textureBuffer != null) {
            textureBuffer.getSurface().release();
        }

        if (frameRenderer != null) {
            frameRenderer.release();
        }
    }

    @Override
    public void seekTo(long timeUs) {
        long beginTime = duration - timeUs;
        android.util.Log.d("DebugEffectEditor", "seekTo timeUs :" + beginTime + " mDuration :" + duration);
        codecLock.lock();
        gopEndPts = beginTime;
        // In the running case, handleWait later replaces this with the sync sample preceding
        // beginTime.
        gopStartPts = findGopStart(beginTime);
        codecLock.unlock();
        android.util.Log.d("DebugEffectEditor", "seekTo  mGopEndPts :  " + gopEndPts + " mGopStartPts: " + gopStartPts);
        seekLock.lock();
        if (paused) {
            inputFinished = false;
            codecLock.lock();
            extractor.seekTo(beginTime, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            android.util.Log.d("DebugEffectEditor", "seekTo  mExtractor.seekTo : " + beginTime);
            mediaCodec.flush();
            codecLock.unlock();
        } else {
            seekPending = true;
            seekTimeUs = beginTime;
            try {
                seekCondition.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        seekLock.unlock();
    }

    /**
     * 直接解码辅助 seek,GopStartPts 到 GopEndPts 之间的帧
     */
    public void directSeekTo(long timeUs) {
        // Starts the next range ending at timeUs, leaving the extractor at gopStartPts as
        // positioned by findGopStart. A timeUs of 0 leaves no earlier range, so it only marks
        // input finished. The flush drops output of the previous range still held in the codec.
        seekLock.lock();
        android.util.Log.d("DebugEffectEditor", "directSeekTo timeUs :" + timeUs + " mDuration :" + duration);
        if(timeUs == 0){
            inputFinished = true;
            seekLock.unlock();
            return;
        }
        inputFinished = false;
        gopEndPts = timeUs;
        codecLock.lock();
        gopStartPts = findGopStart(timeUs);
        android.util.Log.d("DebugEffectEditor", "directSeekTo set mGopStartPts : " + gopStartPts + " mGopEndPts :" + gopEndPts);
        mediaCodec.flush();
        codecLock.unlock();
        seekLock.unlock();
    }

    /**
     * 找到 seektime 所在 Gop 的开始帧时间点
     */
    private long findGopStart(long seekTime) {
        // Looks 0.5 s before seekTime and takes the preceding sync sample; if that sample is not
        // earlier than seekTime, it steps back another 0.5 s, stopping at 0. Example: seekTime
        // 3,000,000 with sync samples at 0 and 2,000,000 seeks to 2,500,000 and returns 2,000,000.
        long latestTime = seekTime - 500000;
        if (latestTime <= 0) {
            latestTime = 0;
        }
        extractor.seekTo(latestTime, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        android.util.Log.d("DebugEffectEditor", "recuseDirectSeekTo  mExtractor.seekTo : " + seekTime);
        long start = extractor.getSampleTime();

        if (seekTime <= start && latestTime != 0) {
            return findGopStart(latestTime);
        }

        return start;
    }

    private void getStartPts() {
        // Time of the first sync sample, used as the lower limit: once a range starts at or before
        // it, reverse decoding is finished.
        extractor.seekTo(0, MediaExtractor.SEEK_TO_NEXT_SYNC);
        android.util.Log.d("DebugEffectEditor", "getStartPts  mExtractor.seekTo : " + 0);
        startPts = extractor.getSampleTime();
    }

    private void refreshInputBuffers() {
        // The array is indexed by buffer id in feedInput and handlePauseSeek.
        inputBuffers = mediaCodec.getInputBuffers();
    }

    /**
     * 设置暂停
     */
    private void setPauseState() {
        // Only sets the flag under seekLock; the decode thread acts on it in handleWait.
        seekLock.lock();
        android.util.Log.d("DebugEffectEditor", "setPauseState ");
        paused = true;
        seekLock.unlock();
    }

    /**
     * pause后，处理wait信号
     */
    private void handleWait() {
        // Waits once while paused, until pauseNotify or requestSeek signals. A pending seek from
        // seekTo is applied here on the decode thread: the range becomes the sync sample before
        // seekTimeUs up to seekTimeUs, the codec is flushed, and the waiting seekTo is released.
        seekLock.lock();

        if (paused && !seekPending) {
            try {
                seekCondition.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (seekPending) {
            inputFinished = false;
            codecLock.lock();
            android.util.Log.d("DebugEffectEditor", "handleWait mExtractor.seekTo " + seekTimeUs);
            extractor.seekTo(seekTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

            gopStartPts = extractor.getSampleTime();
            gopEndPts = seekTimeUs;
            android.util.Log.d("DebugEffectEditor", "handleWait set mGopStartPts : " + gopStartPts + " mGopEndPts :" + gopEndPts);
            mediaCodec.flush();
            codecLock.unlock();
            seekPending = false;
            seekCondition.signal();
        }
        seekLock.unlock();
    }


    @Override
    public void requestSeek(long timeUs) {
        // The decode thread, woken here, runs handlePauseSeek(seekPts) at the top of its loop
        // instead of decoding.
        seekLock.lock();
        seekRequested = true;
        seekPts = timeUs;
        seekCondition.signal();
        seekLock.unlock();
    }

    /**
     * 暂停时的 seek 操作
     */
    public void handlePauseSeek(long seekTime) {
        // Shows one frame at reversed time seekTime, clamped to duration: with duration 10,000,000
        // and seekTime 4,000,000, the target source pts is 6,000,000. Queued textures are
        // recycled, the range is reset to the sync sample before the target, and the codec is fed
        // forward until the first rendered frame at or past the target, which goes straight to
        // frameCallback via renderFrame, or until end of stream.
        android.util.Log.d("DebugEffectEditor", "handlePauseSeek start seek to " + seekTime + " duration is " + duration);
        if (seekTime > duration) {
            seekTime = duration;
        }
        long relativeSeek = duration - seekTime;

        if (reversing) {
            return;
        }
        codecLock.lock();

        inputFinished = false;
        seekPending = false;
        pauseSeekDone = false;
        // These let the reverse loop restart afterwards: feedInput reseeks to gopStartPts, and
        // onFrameDecode drops frames past the target.
        pauseSeekPts = relativeSeek;
        pauseSeeked = true;
        returnFrameQueue();
        returnGopFrameQueue();

        extractor.seekTo(relativeSeek, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        android.util.Log.d("DebugEffectEditor", "handlePauseSeek mExtractor.seekTo :" + relativeSeek);
        gopEndPts = relativeSeek;
        gopStartPts = extractor.getSampleTime();
        android.util.Log.d("DebugEffectEditor", "handlePauseSeek mGopEndPts :" + gopEndPts + " mGopStartPts :" + gopStartPts);
        mediaCodec.flush();

        boolean inputEnded = false;
        while (true) {
            // Once end of stream is queued, no more input is requested, but output keeps being
            // drained.
            final int inputBufferIndex = inputEnded ? -1 : mediaCodec.dequeueInputBuffer(12000);
            long sampleTime;

            if (inputBufferIndex >= 0) {
                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];

                int chunkSize = extractor.readSampleData(inputBuffer, 0);
                sampleTime = extractor.getSampleTime();

                if (chunkSize >= 0) {

                    int flag = 0;
                    if (extractor.getSampleFlags() > 0) {
                        flag = extractor.getSampleFlags();
                    }
                    mediaCodec.queueInputBuffer(inputBufferIndex, 0, chunkSize, sampleTime, flag);
                    extractor.advance();
                } else {
                    mediaCodec.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    inputEnded = true;
                    Logger.info("DebugEffectEditor", "Input video finish.");
                }
            }

            int outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 12000);
            if (outputBufferIndex >= 0) {
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
                } else {
                    boolean doRender = (bufferInfo.size != 0);
                    long framePts = bufferInfo.presentationTimeUs;
                    mediaCodec.releaseOutputBuffer(outputBufferIndex, doRender);

                    // Earlier frames are rendered to the surface but not copied, and continue
                    // keeps looping; the first frame at or past the target is delivered and ends
                    // the loop. Codec config buffers fall through and also keep the loop going.
                    if (doRender && framePts >= relativeSeek) {
                        if (frameCallback != null) {
                            renderFrame(bufferInfo);
                        }
                        if (completionCallback != null) {
                            completionCallback.onFrameAvailable();
                        }
                    } else if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    } else {
                        continue;
                    }
                    break;
                }
            }
        }
        codecLock.unlock();
        // Cleared only here; while it stays set, each loop pass would repeat the seek.
        seekRequested = false;
        android.util.Log.d("DebugEffectEditor", "handlePauseSeek end");
    }


    /**
     * 通知暂停
     */
    private void pauseNotify() {
        // Resumes decoding by clearing paused and waking a thread blocked in handleWait.
        seekLock.lock();
        android.util.Log.d("DebugEffectEditor", "pauseNotify ");
        paused = false;
        seekCondition.signal();
        seekLock.unlock();
    }

    /**
     * 解码线程，不断的喂入解码数据，并回调渲染逻辑
     */
    private class DecodeThread extends Thread {
        /**
         * Each pass handles waits and seeks, delivers at most one queued frame, queues at most one
         * input sample and takes at most one output buffer, so delivery is interleaved with
         * decoding. The first range ends at duration, which is the start of reversed playback.
         */
        @Override
        public void run() {
            //step 1 : 找到初始的开始Pts
            getStartPts();
            //step2 : 刷新 buffer ，开始解码
            refreshInputBuffers();
            // step3 : 找到 gopStartFrame， 回调开始解码
            directSeekTo(duration);

            while (started) {
                synchronized (decodeMonitor) {
                    // Wakes any caller blocked in onStop once per pass.
                    decodeMonitor.notifyAll();
                }

                android.util.Log.d("DebugEffectEditor", "handle wait");
                handleWait();
                android.util.Log.d("DebugEffectEditor", "handle wait finish ");
                //需要 seek
                if (seekRequested) {
                    handlePauseSeek(seekPts);
                    continue;
                }

                if (frameCallback != null) {
                    if (textureFrameQueue.size() > 0) {
                        try {
                            Frame textureFrame = textureFrameQueue.take();
                            android.util.Log.d("DebugEffectEditor", "DecodeThread  callback to renderer frame pts :" + textureFrame.ptsUs + " Queue size:" + textureFrameQueue.size());
                            frameCallback.onFrame(textureFrame);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                //step 4 : 获取 inPut
                feedInput();

                //step 5: 获取 output
                drainOutputReverse();
                // When the earliest range is done, every queued frame is delivered and
                // onReady(false) is reported. The thread then pauses itself with cleared queues
                // until disableLoop or a seek wakes it.
                if (decodeFinished) {
                    //回调剩余的帧
                    if (frameCallback != null && textureFrameQueue.size() > 0) {
                        try {
                            while (textureFrameQueue.size() > 0) {
                                Frame textureFrame = textureFrameQueue.take();
                                if (textureFrame != null) {
                                    android.util.Log.d("DebugEffectEditor", "DecodeThread  last callback to renderer frame pts :" + textureFrame.ptsUs);
                                    frameCallback.onFrame(textureFrame);
                                }
                            }
                        } catch (InterruptedException e) {
                            android.util.Log.d("DebugEffectEditor", "DecodeThread  callback  exception");
                            e.printStackTrace();
                        }
                    }
                    android.util.Log.d("DebugEffectEditor", "DecodeThread  callback  onFrameProviderFinished");
                    if (frameCallback != null) {
                        frameCallback.onReady(false);
                    }
                    setPauseState();
                    decodeFinished = false;
                    returnFrameQueue();
                    returnGopFrameQueue();
                }
            }
            synchronized (decodeMonitor) {
                decodeMonitor.notifyAll();
            }
            android.util.Log.d("DebugEffectEditor", "DecodeThread stop");
        }

    }

    /**
     * 逆序解码
     */
    private void drainOutputReverse() {
        // Takes one output buffer, waiting up to 12 ms. When a frame reaches gopEndPts or the
        // codec signals end of stream, the stack is moved to the delivery queue. Decoding then
        // moves to the earlier range ending at the current gopStartPts, or finishes if that start
        // is not after startPts.
        codecLock.lock();
        reversing = true;
        android.util.Log.d("DebugEffectEditor", "getMediaCodecOutDataReverse start");
        android.util.Log.d("DebugEffectEditor", "getMediaCodecOutDataReverse mGopStartPts :" + gopStartPts + " mGopEndPts :" + gopEndPts + " mDuration:" + duration);
        int outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 12000);
        android.util.Log.d("DebugEffectEditor", "getMediaCodecOutDataReverse mMediaCodec.dequeueOutputBuffer outputBufferIndex:" + outputBufferIndex);
        if (outputBufferIndex >= 0) {
            decodeFinished = false;
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                android.util.Log.d("DebugEffectEditor", "getMediaCodecOutDataReverse mMediaCodec.dequeueOutputBuffer BUFFER_FLAG_CODEC_CONFIG");
                mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
            } else if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
                if (frameCallback != null) {
                    android.util.Log.d("DebugEffectEditor", "getMediaCodecOutDataReverse BUFFER_FLAG_END_OF_STREAM onVideoGopEnd");
                    flushGopFrames();
                }
                if (gopStartPts > startPts) {
                    directSeekTo(gopStartPts);
                } else {
                    decodeFinished = true;
                }
                android.util.Log.d("DebugEffectEditor", "getMediaCodecOutDataReverse directSeekTo:" + gopStartPts);
            } else {
                boolean doRender = (bufferInfo.size != 0);
                long framePts = bufferInfo.presentationTimeUs;
                mediaCodec.releaseOutputBuffer(outputBufferIndex, doRender);

                // The frame at gopStartPts is skipped because it is the end frame of the next
                // earlier range and is delivered there; a frame at pts 0 is kept because no
                // earlier range can hold it.
                if (mediaCodec != null && frameCallback != null && doRender && (framePts == 0 || framePts != gopStartPts)) {
                    long reverseFrames = duration - framePts;
                    android.util.Log.d("DebugEffectEditor", "getMediaCodecOutDataReverse onFrameProvide:" + framePts);
                    onFrameDecode(reverseFrames);
                }
                // The end frame is stacked before this test, so a range covers gopStartPts
                // exclusive to gopEndPts inclusive: with ranges 2,000,000..4,000,000 then
                // 0..2,000,000, the frame at 2,000,000 comes out with the second.
                boolean gopEnd = (framePts >= gopEndPts);
                if (gopEnd) {
                    if (frameCallback != null) {
                        flushGopFrames();
                        android.util.Log.d("DebugEffectEditor", "getMediaCodecOutDataReverse onVideoGopEnd framePts >= mGopEndPts");
                    }
                    if (gopStartPts > startPts) {
                        android.util.Log.d("DebugEffectEditor", "getMediaCodecOutDataReverse mGopStartPts > mStartPts directSeekTo：" + gopStartPts);
                        directSeekTo(gopStartPts);
                    } else {
                        decodeFinished = true;
                        android.util.Log.d("DebugEffectEditor", " getMediaCodecOutDataReverse decode finish  now pts is " + framePts + " startPts is  " + startPts + " mGopStartPts :" + gopStartPts);
                        if (frameCallback != null) {
                        }
                    }
                }

            }
        }

        reversing = false;
        codecLock.unlock();
        android.util.Log.d("DebugEffectEditor", "getMediaCodecOutDataReverse end");
    }

    private void renderFrame(MediaCodec.BufferInfo bufferInfo) {
        // The codec renders into textureBuffer's surface, and updateTexImage latches that frame.
        // copyTexture returns the texture id carried by the Frame, which later goes back through
        // recycleTexture.
        outputLock.lock();
        eglCore.makeCurrent(eglSurface);

        textureBuffer.updateTexImage(mvpMatrix);
        int texId = frameRenderer.copyTexture(mvpMatrix);

        eglCore.makeNothingCurrent();
        outputLock.unlock();

        // The timestamp is turned into reversed time, duration minus source pts.
        Frame textureFrame = new Frame(texId, duration - bufferInfo.presentationTimeUs);
        frameCallback.onFrame(textureFrame);
    }

    private ReentrantLock outputLock = new ReentrantLock();

    private void onFrameDecode(long mediaPts) {
        // mediaPts is already reversed time, so duration - mediaPts is the source pts compared
        // with pauseSeekPts. Kept frames are copied into a new texture and inserted at the head of
        // gopFrames, so the head holds the latest source pts, which is the earliest reversed time.
        playing = true;
        if (frameRenderer == null) {
            return;
        }

        //跳过本次解码
        if (duration - mediaPts > pauseSeekPts) {
            android.util.Log.d("DebugEffectEditor", " onFrameDecode don't need this frame, just update, now pts :" + (duration - mediaPts) + " mPauseSeekPts:" + pauseSeekPts);
            mediaCodec.flush();
            return;
        }
        pauseSeekPts = Integer.MAX_VALUE;

        //渲染到纹理
        frameLock.lock();
        outputLock.lock();
        eglCore.makeCurrent(eglSurface);

        textureBuffer.updateTexImage(mvpMatrix);
        int texId = frameRenderer.copyTexture(mvpMatrix);

        eglCore.makeNothingCurrent();
        outputLock.unlock();
        frameLock.unlock();

        Frame frame = new Frame(texId, mediaPts);
        android.util.Log.d("DebugEffectEditor", " onFrameDecode add mGopFrames pts :" + frame.ptsUs);
        gopFrames.add(0, frame);

    }

    private void flushGopFrames() {
        // Moves the stack into textureFrameQueue head first, so frames leave in ascending reversed
        // time. Once the queue holds maxFrames - 1 (299) frames, further frames are dropped and
        // their textures recycled, so put never blocks the decode thread.
        for (Frame f : gopFrames) {
            try {
                if (textureFrameQueue.size() < (maxFrames - 1)) {
                    textureFrameQueue.put(f);
                    android.util.Log.d("DebugEffectEditor", "onVideoGopEnd mTextureFrameQueue.put textureFrame pts is " + f.ptsUs + " queue size is " + textureFrameQueue.size());
                } else {
                    outputLock.lock();
                    eglCore.makeCurrent(eglSurface);
                    frameRenderer.recycleTexture(f.textureId);
                    eglCore.makeNothingCurrent();
                    outputLock.unlock();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                break;
            }
        }
        gopFrames.clear();
    }

    @Override
    public void onFrameReleased(Frame frame) {
        // Returns a delivered frame's texture to frameRenderer for reuse.
        frameRenderer.recycleTexture(frame.textureId);
    }

    private void returnFrameQueue() {
        // Recycles the texture of every queued frame, under outputLock with the EGL context
        // current; used on seek, finish and release.
        if (textureFrameQueue.size() > 0) {
            outputLock.lock();
            eglCore.makeCurrent(eglSurface);
            Frame ft = textureFrameQueue.poll();
            while (ft != null) {
                frameRenderer.recycleTexture(ft.textureId);
                ft = textureFrameQueue.poll();
                if (ft != null)
                    android.util.Log.d("DebugEffectEditor", "returnFrameQueue return texture pts :" + ft.ptsUs + "Queue size:" + textureFrameQueue.size());
            }
            eglCore.makeNothingCurrent();
            outputLock.unlock();
        }
    }

    private void returnGopFrameQueue() {
        // Does the same for the partly built range in gopFrames.
        if (gopFrames.size() > 0) {
            outputLock.lock();
            eglCore.makeCurrent(eglSurface);
            Frame gopFrame = gopFrames.poll();
            while (gopFrame != null) {
                frameRenderer.recycleTexture(gopFrame.textureId);
                gopFrame = gopFrames.poll();

                if (gopFrame != null)
                    android.util.Log.d("DebugEffectEditor", "returnGopFrameQueue return texture pts :" + gopFrame.ptsUs + "Queue size:" + gopFrames.size());

            }
            eglCore.makeNothingCurrent();
            outputLock.unlock();
        }
    }

    private void feedInput() {
        // Queues at most one sample per call, waiting up to 12 ms for an input buffer. When the
        // extractor has no more data, it queues end of stream, which drainOutputReverse later sees
        // as the end of the range. If pauseSeeked is set, it first reseeks to gopStartPts and
        // flushes so the range is decoded again from its sync sample.
        codecLock.lock();
        if (pauseSeeked) {
            extractor.seekTo(gopStartPts, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            mediaCodec.flush();
            android.util.Log.d("DebugEffectEditor", "inputDataToMediaCodec isPauseSeeked is true seek to : " + gopStartPts);
            pauseSeeked = false;
        }
        android.util.Log.d("DebugEffectEditor", "inputDataToMediaCodec");

        if (!inputFinished) {
            int inputBufferIndex = mediaCodec.dequeueInputBuffer(12000);

            long sampleTime;
            if (inputBufferIndex >= 0) {
                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                int chunkSize = extractor.readSampleData(inputBuffer, 0);
                sampleTime = extractor.getSampleTime();
                android.util.Log.d("DebugEffectEditor", "inputDataToMediaCodec readSampleData size: " + chunkSize + " presentationTime" + sampleTime);

                if (chunkSize < 0) {
                    mediaCodec.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    inputFinished = true;
                    android.util.Log.d("DebugEffectEditor", "inputDataToMediaCodec inputFinish = true");
                } else {
                    int flag = 0;
                    if (extractor.getSampleFlags() > 0) {
                        flag = extractor.getSampleFlags();
                    }
                    mediaCodec.queueInputBuffer(inputBufferIndex, 0, chunkSize, sampleTime, flag);
                    extractor.advance();
                    android.util.Log.d("DebugEffectEditor", "inputDataToMediaCodec mExtractor.advance");
                }
            }
        }
        codecLock.unlock();
    }
}

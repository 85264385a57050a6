/*
 * Wraps a MediaCodec and passes calls through, while keeping a static registry of live wrappers
 * for debugging. The constructor records the creating call stack and adds the wrapper to a static
 * list and counter; release removes it. When dequeue, queue or flush hits a handled exception, it
 * logs the error along with a summary of all live wrappers. Each wrapper in that summary is
 * reduced to a StackOrigin code, found by matching class and method names in its creation stack.
 * Handled failures are swallowed: the dequeue methods then return INFO_TRY_AGAIN_LATER, so the
 * caller sees an empty poll instead of an exception.
 */
package com.garbeto.media.codec;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.nio.ByteBuffer;
import java.util.ArrayList;

@TargetApi(value = Build.VERSION_CODES.JELLY_BEAN)
public
class CodecWrapper {

    private MediaCodec codec;
    private boolean isEncoder;

    /**
     * Captured in the constructor, so it holds the frames of whatever code created the wrapper,
     * including any factory method in between.
     */
    private StackTraceElement[] creationStack;

    /**
     * describeInstances reports these values as ordinals, so reordering the constants changes the
     * logged numbers.
     */
    static enum StackOrigin {
        UNKNOWN,
        UGC,            // UGCVideoHelper
        SpVCpMcVE,      // StreamController:prepareAsync, VideoController:prepare
        SpACpMcAE,      // StreamController:prepareAsync, AudioController:prepare
        SsACsMcAE,      // StreamController:startAsync
        MRoISRfMcVE,    // MainRenderer:onDrawFrame
        FL,             // FrameTask:doInBackground
        ENPpETPpMcD,    // EffectNormalPlayer:prepareInternal, EffectTextureProvider:prepare
        ENPpMcD,        // EffectNormalPlayer:prepareInternal, MediaCodecFactory:createDecoder
        ENPpPDMTPpMcD,  // EffectNormalPlayer:prepareInternal, PlayerDecodeModeTextureProvider:prepare
        ENPpASPpMcD,    // EffectNormalPlayer:prepareInternal, AudioSpeedPlayer:prepare
        SVCsMcD,        // ShortVideoController:startRecord, createDecoder
        SVCsMcAE,       // ShortVideoController:startRecord, createAudioEncoder
        VEPpMcD,        // VideoEffectProcessor:process
        ACFoaMcD,       // AudioComposerFile$2:onAudioFormatChanged
        ACFofMcD,       // AudioComposerFile$1:onFinished
    }

    private String formatDescription;

    private String stateNote;

    /**
     * Output is the live count, a colon, then one ordinal per wrapper. Example: a UGC wrapper plus
     * an unmatched one give "2:1,0" once the trailing comma is removed. With no wrappers the colon
     * itself is removed, giving "0".
     */
    public static String describeInstances() {
        StringBuilder sb = new StringBuilder();

        sb.append(instanceCount);
        sb.append(":");
        for (CodecWrapper cw : instances) {
            sb.append(cw.resolveOrigin().ordinal());
            sb.append(",");
        }
        sb.deleteCharAt(sb.length() - 1);

        return sb.toString();
    }

    /**
     * Writes each frame as "class:method(line:n)" on its own line. Fully qualified class names end
     * in the simple class name, which is what resolveOrigin's substring checks match.
     */
    private String formatStackTrace(final StackTraceElement[] elements) {
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement ste : elements) {
            sb.append(ste.getClassName());
            sb.append(":");
            sb.append(ste.getMethodName());
            sb.append("(line:");
            sb.append(ste.getLineNumber());
            sb.append(")");
            sb.append("\n");
        }

        return sb.toString();
    }

    /**
     * Checks run top to bottom and the first match wins, so the UGCVideoHelper test outranks all
     * the others. A stack with StreamController:prepareAsync but neither controller falls through
     * to the later checks, and a stack that matches nothing gives UNKNOWN.
     */
    private StackOrigin resolveOrigin() {
        final String stackString = formatStackTrace(creationStack);
        if (stackString.contains("UGCVideoHelper"))
            return StackOrigin.UGC;
        else if (stackString.contains("StreamController:prepareAsync")) {
            if (stackString.contains("VideoController:prepare")) {
                return StackOrigin.SpVCpMcVE;
            } else if (stackString.contains("AudioController:prepare")) {
                return StackOrigin.SpACpMcAE;
            }
        }
        if (stackString.contains("StreamController:startAsync"))
            return StackOrigin.SsACsMcAE;
        else if (stackString.contains("MainRenderer:onDrawFrame"))
            return StackOrigin.MRoISRfMcVE;
        else if (stackString.contains("FrameTask:doInBackground"))
            return StackOrigin.FL;
        else if (stackString.contains("EffectNormalPlayer:prepareInternal")) {
            if (stackString.contains("EffectTextureProvider:prepare"))
                return StackOrigin.ENPpETPpMcD;
            else if (stackString.contains("MediaCodecFactory:createDecoder"))
                return StackOrigin.ENPpMcD;
            else if (stackString.contains("PlayerDecodeModeTextureProvider:prepare"))
                return StackOrigin.ENPpPDMTPpMcD;
            else if (stackString.contains("AudioSpeedPlayer:prepare"))
                return StackOrigin.ENPpASPpMcD;
        }
        if (stackString.contains("ShortVideoController:startRecord")) {
            if (stackString.contains("createDecoder"))
                return StackOrigin.SVCsMcD;
            else if (stackString.contains("createAudioEncoder"))
                return StackOrigin.SVCsMcAE;
        }
        if (stackString.contains("VideoEffectProcessor:process"))
            return StackOrigin.VEPpMcD;
        else if (stackString.contains("AudioComposerFile$2:onAudioFormatChanged"))
            return StackOrigin.ACFoaMcD;
        else if (stackString.contains("AudioComposerFile$1:onFinished"))
            return StackOrigin.ACFofMcD;

        return StackOrigin.UNKNOWN;
    }

    /**
     * Incremented in the constructor and decremented in release, in step with instances.
     */
    private static int instanceCount = 0;
    private static ArrayList<CodecWrapper> instances = new ArrayList<CodecWrapper>();

    public CodecWrapper(MediaCodec codec, boolean isEncoder) {
        this.isEncoder = isEncoder;
        this.codec = codec;
        // The new Exception is used only to read the current stack and is never thrown.
        creationStack = new Exception().getStackTrace();

        instanceCount++;
        instances.add(this);
    }

    /**
     * Records the format's text before configuring; a null format is recorded as "unknown".
     */
    public void configure(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        formatDescription = format != null ? format.toString() : "unknown";
        codec.configure(format, surface, crypto, flags);
    }

    /**
     * type is an ErrorKind ordinal; for example, a failed flush logs "Exception in:3". An
     * exception thrown while building the summary is printed, not rethrown.
     */
    private void logError(int type) {
        try {
            Log.e("DemoMediacodec", "Exception in:" + type + ", MediaCodecDebugInfo:" + describeInstances());
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    static enum ErrorKind {
        EXCEPTION_QUEUE_INPUT,
        EXCEPTION_DEQUEUE_INPUT,
        EXCEPTION_DEQUEUE_OUTPUT,
        EXCEPTION_FLUSH,
    }

    ;

    /**
     * On IllegalStateException it logs the error and returns INFO_TRY_AGAIN_LATER, the same value
     * a timeout with no free buffer gives.
     */
    public int dequeueInputBuffer(long timeoutUs) {
        try {
            return codec.dequeueInputBuffer(timeoutUs);
        } catch (IllegalStateException ex) {
            logError(ErrorKind.EXCEPTION_DEQUEUE_INPUT.ordinal());
        }

        return MediaCodec.INFO_TRY_AGAIN_LATER;
    }

    /**
     * Only CryptoException is caught; any other exception from the codec reaches the caller.
     */
    public void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
        try {
            codec.queueInputBuffer(index, offset, size, presentationTimeUs, flags);
        } catch (MediaCodec.CryptoException ex) {
            logError(ErrorKind.EXCEPTION_QUEUE_INPUT.ordinal());
        }
    }

    /**
     * Handles failure the same way as dequeueInputBuffer, so the failure looks to the caller like
     * a timeout.
     */
    public int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        try {
            return codec.dequeueOutputBuffer(info, timeoutUs);
        } catch (IllegalStateException ex) {
            logError(ErrorKind.EXCEPTION_DEQUEUE_OUTPUT.ordinal());
        }

        return MediaCodec.INFO_TRY_AGAIN_LATER;
    }

    /**
     * Unlike the dequeue methods, this and the pass-throughs below do not catch codec exceptions.
     */
    public void releaseOutputBuffer(int index, boolean render) {
        codec.releaseOutputBuffer(index, render);
    }

    public ByteBuffer[] getInputBuffers() {
        return codec.getInputBuffers();
    }

    public ByteBuffer[] getOutputBuffers() {
        return codec.getOutputBuffers();
    }

    public MediaFormat getOutputFormat() {
        return codec.getOutputFormat();
    }

    public void start() {
        codec.start();
    }

    public void stop() {
        codec.stop();
    }

    /**
     * A failed flush is logged and ignored, so the caller carries on as if it succeeded.
     */
    public void flush() {
        try {
            codec.flush();
        } catch (IllegalStateException ex) {
            logError(ErrorKind.EXCEPTION_FLUSH.ordinal());
        }
    }

    /**
     * Removes this wrapper from the registry even when codec is null, so describeInstances no
     * longer lists it.
     */
    public void release() {
        if (null != codec)
            codec.release();
        stateNote = null;

        instanceCount--;
        instances.remove(this);
    }

    ;

    /**
     * Returns null below API 18, where MediaCodec has no createInputSurface.
     */
    public Surface createInputSurface() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return codec.createInputSurface();
        }

        return null;
    }

    /**
     * Does nothing below API 18, where MediaCodec has no signalEndOfInputStream.
     */
    public void signalEndOfInputStream() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            codec.signalEndOfInputStream();
        }
    }
}

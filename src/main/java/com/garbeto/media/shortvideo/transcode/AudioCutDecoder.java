/*
 * Decodes chosen time ranges of an audio track into one continuous output, using one thread to
 * feed compressed samples and another to drain decoded buffers. The input thread walks the ranges
 * in order. For each range it seeks to the start, shifts timestamps so the ranges follow on back
 * to back, and when looping is on it replays a range until its total end is reached. The last
 * range, end of file or a stop request ends input with an end-of-stream buffer. The output thread
 * passes decoded buffers and format changes to the listener, and when end of stream comes out it
 * reports completion, then stops and releases the codec. Ranges and listener must be set before
 * start().
 */
package com.garbeto.media.shortvideo.transcode;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import com.garbeto.media.codec.CodecWrapper;
import com.garbeto.media.shortvideo.audio.DecodeListener;
import com.garbeto.media.utils.Logger;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * 音频剪裁区间解码类，可设置多个片段，形成新的音频输出
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class AudioCutDecoder {

    private static final String TAG="AudioCutDecoder";
    private InputThread inputThread;
    private OutputThread outputThread;
    private CodecWrapper codec;

    /**
     * Both threads share the one codec. Only the input thread uses the extractor, and it releases
     * the extractor when it sends end of stream.
     */
    public AudioCutDecoder(CodecWrapper codec, MediaExtractor extractor){
        this.codec=codec;
        inputThread=new InputThread(codec,extractor);
        outputThread=new OutputThread(codec);
    }

    /**
     * Wraps a single start/end pair in a one-element list for cutSegments.
     */
    public void cutRange(long startUs, long endUs){
        ArrayList<CutRange> list=new ArrayList<>();
        list.add(new CutRange(startUs, endUs));
        cutSegments(list);
    }

    public void cutSegments(ArrayList<CutRange> ranges){
        inputThread.setSegments(ranges);
    }

    /**
     * Sets the input thread's loop flag. While it is true, a range that reaches its end or the end
     * of the file jumps back to its start instead of finishing.
     */
    public void setStopRequested(boolean stop){
        inputThread.setLoop(stop);
    }

    /**
     * The codec is started before either thread, because both dequeue from it at once.
     */
    public void start(){
        codec.start();
        inputThread.start();
        outputThread.start();
    }

    public void setListener(DecodeListener listener){
        outputThread.setListener(listener);
    }

    /**
     * Input sees the stop flag at its next advance and queues end of stream. The output thread
     * then reports onDecodeFinished(true) when that buffer comes out. The joins make this call
     * wait until both threads have exited.
     */
    public void stop(){
        inputThread.setStopRequested(true);
        outputThread.setStopRequested(true);
        try {
            inputThread.join();
        } catch (InterruptedException e) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
        Logger.debug(TAG,"InputThread joined.");
        try {
            outputThread.join();
        } catch (InterruptedException e) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
        Logger.debug(TAG,"OutputThread joined.");
    }

    /**
     * Waits for both threads without asking them to stop, for a caller that lets the ranges run to
     * the end.
     */
    public void awaitFinish() {
        if (inputThread != null) {
            try {
                inputThread.join();
            } catch (InterruptedException e) {
                Logger.error(TAG, "waitUnitFinish error:" + Log.getStackTraceString(e));
            }
        }
        if (outputThread != null) {
            try {
                outputThread.join();
            } catch (InterruptedException e) {
                Logger.error(TAG, "waitUnitFinish error:" + Log.getStackTraceString(e));
            }
        }
    }

    private static class InputThread extends Thread {
        private CodecWrapper codec;
        private MediaExtractor extractor;
        private volatile boolean stopRequested;
        private ArrayList<CutRange> segments;
        /**
         * Output time at which the current pass through a range began. It carries across ranges so
         * each one continues where the previous ended.
         */
        private long timeOffsetUs;
        private long outputTimeUs;
        private volatile boolean loop;

        InputThread(CodecWrapper codec, MediaExtractor extractor){
            this.codec=codec;
            this.extractor=extractor;
        }

        void setStopRequested(boolean stop){
            stopRequested=stop;
        }

        void setSegments(ArrayList<CutRange> ranges){
            this.segments=ranges;
        }

        public void setLoop(boolean loop) {
            this.loop = loop;
        }

        /**
         * Returns true after it has queued end of stream and released the extractor, which tells
         * run() to stop. Returns false when this range is done and the next one may follow.
         */
        private boolean feedSegment(long startUs, long endUs, long totalEndUs,boolean last) {
            long lastSampleTimeUs=0;
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            boolean eof=false;
            ByteBuffer[] inputBuffers= codec.getInputBuffers();
            int inputBufferIndex = -1;
            while (!eof) {//输入缓冲区
                // Waits up to 12 ms for a free input buffer; on timeout the loop just retries. A
                // buffer not queued yet, as after a loop-back, is filled on the next turn.
                if (inputBufferIndex < 0) {
                    inputBufferIndex = codec.dequeueInputBuffer(12000);
                }
                if(inputBufferIndex>=0){
                    ByteBuffer buffer = inputBuffers[inputBufferIndex];
                    buffer.clear();
                    int sampleSize = extractor.readSampleData(buffer, 0);//将数据读入缓冲区
                    long presentationTimeUs = extractor.getSampleTime();
                    // getSampleTime gives -1 at end of file, so only positive times are kept for
                    // the loop offset.
                    if(presentationTimeUs>0){
                        lastSampleTimeUs=presentationTimeUs;
                    }
                    // Example: timeOffsetUs 0, startUs 2,000,000 and a sample at 2,500,000 give an
                    // output time of 500,000.
                    outputTimeUs= timeOffsetUs+presentationTimeUs-startUs;
                    boolean needInput = false;
                    // Once output time reaches totalEndUs nothing more is fed, even with looping
                    // on, so the range ends.
                    if(outputTimeUs < totalEndUs) {//在整个区间内才输入
                        if (presentationTimeUs < endUs && presentationTimeUs >= 0) {
                            needInput = true;
                        } else {
                            if (loop) {//如果循环一次结束，跳转开始重来
                                extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                                // Example: a range starting at 2 s whose last sample was at 5 s
                                // adds 3 s to the offset. The next pass then continues at the
                                // output time where the previous pass stopped. The input buffer is
                                // kept and filled on the next turn.
                                timeOffsetUs += (lastSampleTimeUs-startUs);
                                Logger.debug(TAG,"Input audio going to loop");
                                continue;
                            }
                        }
                    }
                    // Flags are read before advance(), because advance() moves the extractor to
                    // the next sample.
                    int sampleFlags = extractor.getSampleFlags();
                    eof = !extractor.advance() || stopRequested;
                    if(!eof) {
                        // Outside the range, an empty buffer is queued. For the last range it
                        // carries end of stream; otherwise timeOffsetUs moves to this output time
                        // so the next range starts there.
                        if (!needInput) {
                            if (last) {
                                codec.queueInputBuffer(inputBufferIndex, 0, 0,
                                        outputTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                extractor.release();
                                return true;
                            }
                            codec.queueInputBuffer(inputBufferIndex, 0, 0, outputTimeUs, 0);
                            timeOffsetUs = outputTimeUs;
                            return false;
                        }
                        // Samples before startUs, reached because the seek went to an earlier sync
                        // frame, are read but not queued. The buffer index is kept, so the same
                        // buffer is refilled on the next turn.
                        if (sampleSize >= 0 && presentationTimeUs >= startUs){
                            int flags = 0 ;
                            if(sampleFlags>0){
                                flags = sampleFlags ;
                            }
                            codec.queueInputBuffer(inputBufferIndex, 0, sampleSize,
                                    outputTimeUs, flags);
                            inputBufferIndex = -1;
                        }
                    }else{
                        // At end of file with looping on, reading restarts from the segment start
                        // and the offset grows by the length played since startUs.
                        if (loop && !stopRequested) {
                            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                            timeOffsetUs += (lastSampleTimeUs-startUs);
                            eof=false;
                            continue;
                        }
                        // Ends input with an empty end-of-stream buffer, either at end of file or
                        // when stopRequested was set.
                        codec.queueInputBuffer(inputBufferIndex, 0, 0,
                                outputTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        if (eof) {
                            Logger.debug(TAG,"Input audio finish");
                        } else {
                            Logger.debug(TAG,"Input audio interrupted");
                        }
                        extractor.release();
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public void run(){
            // segments must be set before start(). With an empty list nothing is queued, including
            // end of stream.
            int count = segments.size();
            for(int i = 0;i < count;i++){
                CutRange range = segments.get(i);
                // Only the last range is told to send end of stream when it runs out. The loop
                // also stops early if any range sends it first.
                if(feedSegment(range.startUs, range.endUs,range.totalEndUs,i == count - 1)){
                    break;
                }
            }
        }
    }

    private static class OutputThread extends Thread {
        private CodecWrapper codec;
        private MediaCodec.BufferInfo bufferInfo;
        private volatile boolean stopRequested;
        private DecodeListener listener;

        OutputThread(CodecWrapper codec) {
            this.codec=codec;
            bufferInfo = new MediaCodec.BufferInfo();
        }

        void setStopRequested(boolean stop){
            stopRequested=stop;
        }

        void setListener(DecodeListener listener){
            this.listener=listener;
        }

        @Override
        public void run(){
            ByteBuffer[] decoderOutputBuffers= codec.getOutputBuffers();
            while (true) {
                // Waits up to 12 ms per call. The loop ends only when an end-of-stream buffer
                // comes out; stopRequested is just passed to the listener.
                int outputBufferIndex= codec.dequeueOutputBuffer(bufferInfo,12000);
                if (outputBufferIndex >= 0) {
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        // Simply ignore codec config buffers.
                        codec.releaseOutputBuffer(outputBufferIndex, false);
                        continue;
                    }
                    ByteBuffer outputBuffer = decoderOutputBuffers[outputBufferIndex];
                    if(listener!=null){
                        // The buffer goes back to the codec right after this call, so the listener
                        // must use or copy the data before returning.
                        listener.onAudioDecode(outputBuffer,bufferInfo);
                    }
                    // 释放输出缓冲区，不渲染到表面。
                    codec.releaseOutputBuffer(outputBufferIndex, false);
                    // The end-of-stream buffer's own data is delivered to the listener before
                    // completion is reported.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        if(listener!=null){
                            listener.onDecodeFinished(stopRequested);
                        }
                        Logger.debug(TAG,"Decode finish");
                        // The codec is stopped and released here, on the output thread, so this
                        // decoder cannot be started again.
                        codec.stop();
                        codec.release();
                        break;// out of while
                    }
                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // On a buffer-array change the array is fetched again, so later indices point
                    // into the current set.
                    decoderOutputBuffers = codec.getOutputBuffers();
                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat format = codec.getOutputFormat();
                    if(listener!=null) {
                        listener.onAudioFormatChanged(format);
                    }
                }
            }
        }
    }
}

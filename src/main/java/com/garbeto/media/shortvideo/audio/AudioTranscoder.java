/*
 * Transcodes the whole audio track of one file into a raw AAC file, each frame preceded by an ADTS
 * header. prepare() selects the audio track and builds a decoder and an encoder matched to its
 * sample rate and channel count; start() opens the output and runs an AudioCutDecoder and an
 * AudioEncoder task. The class is the listener of both tasks: decoded buffers go straight to the
 * encoder, the end of decoding stops the encoder with the same interrupted flag, and encoded
 * frames are written to the file. When encoding ends the streams are closed and onFinished or
 * onInterrupted is posted to the main looper.
 */
package com.garbeto.media.shortvideo.audio;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.garbeto.media.codec.CodecFactory;
import com.garbeto.media.codec.CodecWrapper;
import com.garbeto.media.configuration.AudioConfiguration;
import com.garbeto.media.shortvideo.transcode.AudioCutDecoder;
import com.garbeto.media.utils.Logger;
import com.garbeto.media.utils.MediaUtil;
import com.garbeto.media.utils.WeakHandler;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Transcode the audio track of a music file to an aac file.
 *
 * Steps:
 *   1. call prepare() to configure codec.
 *   2. call start() to start transcode.
 *   3. call stop() to stop manually.
 *   4. listen onFinished() or onInterrupted() to know how the transcode ended.
 *
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class AudioTranscoder implements DecodeListener,EncodeListener {

    public static final String TAG = "AudioTranscoder";

    /**
     * Return codes of prepare(); a missing input file also gives ERROR_PATH.
     */
    public static final int NO_ERROR = 0;
    public static final int ERROR_PATH = 1;
    public static final int ERROR_NO_TRACK = 3;
    public static final int ERROR_DECODE = 4;
    public static final int ERROR_ENCODE = 5;

    public interface AudioTranscodeListener {
        void onInterrupted();
        void onFinished();
    }

    private MediaExtractor extractor;
    private CodecWrapper decoder;
    private CodecWrapper encoder;
    private MediaFormat encodeFormat;

    private AudioCutDecoder decodeTask;
    private AudioEncoder encodeTask;

    private AudioTranscodeListener listener;
    /**
     * Bound to the main looper, so listener callbacks run on the main thread.
     */
    private WeakHandler handler = new WeakHandler(Looper.getMainLooper());

    private String inputPath;
    private String outputPath;
    private int sampleRate;
    private int channelCount;
    private byte[] adtsHeader = new byte[7];
    private byte[] encodeBuffer;

    /**
     * prepared is set by a successful prepare() and cleared when a run ends; transforming blocks a
     * second start(); writeFailed records a failed write or close during a run.
     */
    private boolean prepared;
    private boolean transforming;
    private boolean writeFailed;

    private FileOutputStream fileOutputStream;
    private BufferedOutputStream bufferedOutputStream;

    public AudioTranscoder(String origin, String target) {
        inputPath = origin;
        outputPath = target;
    }

    public void setListener(AudioTranscodeListener l) {
        listener = l;
    }

    /**
     * Builds the extractor and both codecs from the input's audio track; each failure logs and
     * returns its code with prepared left false.
     */
    public int prepare() {
        Logger.log(TAG, "Prepare.");
        prepared = false;
        if (TextUtils.isEmpty(inputPath) || TextUtils.isEmpty(outputPath)) {
            Logger.log(TAG, "Prepare fail, error path");
            return ERROR_PATH;
        }
        File source = new File(inputPath);
        if (!source.exists()) {
            Logger.log(TAG, "Prepare fail, error path");
            return ERROR_PATH;
        }
        int trackIndex = -1;
        try {
            extractor = MediaUtil.createExtractor(inputPath);
            trackIndex = MediaUtil.getAndSelectAudioTrackIndex(extractor);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            trackIndex = -1;
        }
        if (trackIndex == -1) {
            if (extractor != null) {
                extractor.release();
            }
            Logger.log(TAG, "Prepare fail, no track");
            return ERROR_NO_TRACK;
        }
        // The encoder configuration copies the decoder's sample rate and channel count, which the
        // ADTS headers reuse.
        MediaFormat decodeFormat = extractor.getTrackFormat(trackIndex);
        try {
            decoder = CodecFactory.createDecoderWithSurface(decodeFormat, null);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            if (decoder != null) {
                decoder.release();
            }
            Logger.log(TAG, "Prepare fail, can not init decode MediaCodec");
            return ERROR_DECODE;
        }
        sampleRate = decodeFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        channelCount = decodeFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        AudioConfiguration config = MediaUtil.createAudioEncodeConfiguration(sampleRate, channelCount);
        encodeFormat = MediaUtil.getAudioEncodeFormat(config);
        try {
            encoder = CodecFactory.createAudioEncoder(config);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            if (encoder != null) {
                encoder.release();
            }
            decoder.release();
            extractor.release();
            Logger.log(TAG, "Prepare fail, can not init encode MediaCodec");
            return ERROR_ENCODE;
        }
        prepared = true;
        return NO_ERROR;
    }

    /**
     * Ignored unless prepare() succeeded and no transcode is running. The output file is recreated
     * before both tasks start, so encoded frames have a stream to go to; if it cannot be opened,
     * onInterrupted is reported and nothing starts.
     */
    public void start() {
        Logger.log(TAG, "Start.");
        if (!prepared) {
            Logger.log(TAG, "Transformer haven't prepared before.");
            return;
        }
        if (transforming) {
            Logger.log(TAG, "Transformer already in transforming.");
            return;
        }
        prepareOutput();
        if (bufferedOutputStream == null) {
            Logger.log(TAG, "Transformer can not open output file.");
            notifyInterrupted();
            return;
        }
        writeFailed = false;
        decodeTask = new AudioCutDecoder(decoder, extractor);
        encodeTask = new AudioEncoder(encoder, encodeFormat);
        // The range 0 to Long.MAX_VALUE decodes the whole track.
        decodeTask.cutRange(0, Long.MAX_VALUE);
        decodeTask.setListener(this);
        encodeTask.setEncodeListener(this);
        decodeTask.start();
        encodeTask.start();
        transforming = true;
    }

    /**
     * Deletes and recreates the output; on failure bufferedOutputStream is null, which start()
     * checks.
     */
    private void prepareOutput() {
        File aacFile = new File(outputPath);
        if (aacFile.exists()) {
            aacFile.delete();
        }
        try {
            aacFile.createNewFile();
            fileOutputStream = new FileOutputStream(aacFile);
            bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            bufferedOutputStream = null;
        }
    }

    /**
     * Only the decode task is stopped; the encoder ends through onDecodeFinished, and the listener
     * hears of it from onEncodeFinished.
     */
    public void stop() {
        if (!transforming) {
            return;
        }
        Logger.log(TAG, "Audio Transformer stop.");
        decodeTask.stop();
    }

    /**
     * Clears prepared, so a new run needs prepare() again. A failed close of the buffered stream,
     * which flushes pending bytes, counts as a failed write.
     */
    private void releaseResources() {
        prepared = false;
        extractor.release();
        if (bufferedOutputStream != null) {
            try {
                bufferedOutputStream.close();
            } catch (IOException e) {
                ThrowableExtension.printStackTrace(e);
                writeFailed = true;
            }
        }
        if (fileOutputStream != null) {
            try {
                fileOutputStream.close();
            } catch (IOException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    @Override
    public void onAudioFormatChanged(MediaFormat mediaFormat) {

    }

    /**
     * Decoded buffers pass to the encoder unchanged, on the decode task's thread.
     */
    @Override
    public void onAudioDecode(ByteBuffer bb, MediaCodec.BufferInfo bi) {
        encodeTask.queueInput(bb, bi);
    }

    @Override
    public void onDecodeFinished(boolean interrupted) {
        encodeTask.stop(interrupted);
    }

    @Override
    public void onAudioFormatChange(MediaFormat mediaFormat) {

    }

    /**
     * Empty buffers are skipped; the others are copied into a reused array and written after their
     * ADTS header. A write error sets writeFailed, but later frames are still written.
     */
    @Override
    public void onAudioEncode(ByteBuffer bb, MediaCodec.BufferInfo bi) {
        if (bi.size == 0) {
            return;
        }
        ((Buffer) bb).position(bi.offset);
        ((Buffer) bb).limit(bi.offset + bi.size);
        if (encodeBuffer == null || encodeBuffer.length != bi.size) {
            encodeBuffer = new byte[bi.size];
        }
        bb.get(encodeBuffer);
        MediaUtil.generateAdts(adtsHeader, sampleRate, channelCount, bi.size);
        try {
            bufferedOutputStream.write(adtsHeader, 0, adtsHeader.length);
            bufferedOutputStream.write(encodeBuffer, 0, encodeBuffer.length);
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
            writeFailed = true;
        }
    }

    @Override
    public void onEncodeFinished(boolean interrupted) {
        // interrupted or a failed write reports onInterrupted, otherwise onFinished, once the
        // file streams are closed. transforming is cleared after that, so start() is rejected
        // until then.
        releaseResources();
        if (interrupted || writeFailed) {
            notifyInterrupted();
        } else {
            notifyFinished();
        }
        transforming = false;
    }

    private void notifyInterrupted() {
        Logger.log(TAG, "Interrupted.");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onInterrupted();
                }
            }
        });
    }

    private void notifyFinished() {
        Logger.log(TAG, "Finished.");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFinished();
                }
            }
        });
    }
}

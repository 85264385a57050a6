/*
 * Makes a copy of a video file that adds a silent AAC track. It first encodes zero-filled PCM
 * buffers covering the video's duration and keeps the encoded samples in memory. It then opens a
 * muxer with the video format and the encoder's output format. The video samples are copied as
 * they are, and the silent samples are written after them. Any failure is logged and reported as
 * false, and the extractor and muxer are released in every case.
 */
package com.garbeto.media.shortvideo.transcode;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import com.garbeto.media.configuration.AudioConfiguration;
import com.garbeto.media.encoder.AudioEncodeCallback;
import com.garbeto.media.encoder.AudioEncoder;
import com.garbeto.media.encoder.PcmBufferUtils;
import com.garbeto.media.shortvideo.sample.EncodedSample;
import com.garbeto.media.utils.Logger;
import com.garbeto.media.utils.MediaUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes a copy of a video-only file with a silent AAC track as long as its video, so that the
 * audio paths of a transcode (music mixing among them) have a track to work on.
 */
@TargetApi(18)
public class Mp4Converter {
    private static final String TAG = "Mp4Converter";

    private final String inputPath;
    private final String outputPath;

    public Mp4Converter(String inputPath, String outputPath) {
        this.inputPath = inputPath;
        this.outputPath = outputPath;
    }

    /**
     * @return false when the input has no video track or the output could not be written
     */
    public boolean convert() {
        MediaExtractor extractor = null;
        MediaMuxer muxer = null;
        try {
            extractor = MediaUtil.createExtractor(inputPath);
            // Selecting the video track makes later reads and getSampleTrackIndex refer to that
            // track only.
            if (MediaUtil.getAndSelectVideoTrackIndex(extractor) < 0) {
                return false;
            }
            MediaFormat videoFormat = extractor.getTrackFormat(extractor.getSampleTrackIndex());
            final List<EncodedSample> silence = new ArrayList<>();
            // A one-element array lets the anonymous callback hand the format out, since captured
            // locals must be effectively final.
            final MediaFormat[] audioFormat = new MediaFormat[1];
            AudioConfiguration configuration = AudioConfiguration.createDefault();
            AudioEncoder encoder = new AudioEncoder(configuration);
            encoder.setCallback(new AudioEncodeCallback() {
                @Override
                public void onAudioEncode(ByteBuffer buffer, MediaCodec.BufferInfo info) {
                    // Codec-config buffers are skipped because the output format already carries
                    // that data for the muxer.
                    if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        silence.add(MediaUtil.clone(buffer, info));
                    }
                }

                @Override
                public void onAudioFormatChange(MediaFormat format) {
                    audioFormat[0] = format;
                }
            });
            encoder.start();
            byte[] frame = new byte[PcmBufferUtils.getBufferSize(configuration)];
            // Samples per channel times one million, divided by the rate, at two bytes per sample.
            // For example, 4096 bytes in stereo at 44100 Hz is 1024 samples, or 23219 us after
            // integer division.
            long frameUs = frame.length / (2L * configuration.channel) * 1000000L / configuration.frequency;
            // The last frame can start just before the video's end, so the audio may run up to one
            // frame longer.
            for (long ptsUs = 0; ptsUs < videoFormat.getLong(MediaFormat.KEY_DURATION); ptsUs += frameUs) {
                encoder.encode(frame, 0, frame.length, ptsUs);
            }
            encoder.stop();
            // Without an output format the muxer cannot add an audio track.
            if (audioFormat[0] == null) {
                return false;
            }

            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // MediaMuxer needs both tracks added before start.
            int videoTrack = muxer.addTrack(videoFormat);
            int audioTrack = muxer.addTrack(audioFormat[0]);
            muxer.start();
            ByteBuffer buffer = ByteBuffer.allocate(videoFormat.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)
                    ? videoFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : 1024 * 1024);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int size;
            while ((size = extractor.readSampleData(buffer, 0)) >= 0) {
                // Only the sync flag is passed on to the muxer.
                info.set(0, size, extractor.getSampleTime(), extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC);
                muxer.writeSampleData(videoTrack, buffer, info);
                extractor.advance();
            }
            for (EncodedSample sample : silence) {
                muxer.writeSampleData(audioTrack, sample.data, sample.info);
            }
            muxer.stop();
            return true;
        } catch (Exception e) {
            Logger.error(TAG, Log.getStackTraceString(e));
            return false;
        } finally {
            if (extractor != null) {
                extractor.release();
            }
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (Exception e) {
                    Logger.error(TAG, Log.getStackTraceString(e));
                }
            }
        }
    }
}

package com.garbeto.media.utils;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;

import com.garbeto.media.configuration.AudioConfiguration;
import com.garbeto.media.configuration.VideoConfiguration;
import com.garbeto.media.core.format.MediaFormatFactory;
import com.garbeto.media.encoder.VideoEncoderHelper;
import com.garbeto.media.shortvideo.metadata.VideoMetadata;
import com.garbeto.media.shortvideo.sample.EncodedSample;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Media helpers shared by the players, encoders and transcoders.
 */
public class MediaUtil {
    /**
     * ADTS sampling frequency indexes, by position.
     */
    private static final int[] ADTS_SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000,
            24000, 22050, 16000, 12000, 11025, 8000, 7350};

    public static MediaExtractor createExtractor(String path) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
        } catch (IOException e) {
            extractor.release();
            throw e;
        }
        return extractor;
    }

    /**
     * Selects the first audio track and returns its index, or -1 when there is none.
     */
    public static int getAndSelectAudioTrackIndex(MediaExtractor extractor) {
        return selectTrack(extractor, "audio/");
    }

    /**
     * Selects the first video track and returns its index, or -1 when there is none.
     */
    public static int getAndSelectVideoTrackIndex(MediaExtractor extractor) {
        return selectTrack(extractor, "video/");
    }

    private static int selectTrack(MediaExtractor extractor, String mimePrefix) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(mimePrefix)) {
                extractor.selectTrack(i);
                return i;
            }
        }
        return -1;
    }

    public static String getMimeTypeFor(MediaFormat format) {
        return MediaFormatFactory.getMime(format);
    }

    /**
     * Copies the sample's bytes (offset to offset + size) into a buffer of its own, starting at 0,
     * and leaves the source buffer's position untouched.
     */
    public static EncodedSample clone(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        ByteBuffer source = buffer.duplicate();
        source.limit(info.offset + info.size);
        source.position(info.offset);
        ByteBuffer copy = ByteBuffer.allocateDirect(info.size);
        copy.put(source);
        copy.flip();
        EncodedSample sample = new EncodedSample();
        sample.data = copy;
        sample.info = new MediaCodec.BufferInfo();
        sample.info.set(0, info.size, info.presentationTimeUs, info.flags);
        return sample;
    }

    public static int getVideoSize(int size) {
        return MediaFormatFactory.alignSize(size);
    }

    public static boolean isVerLessThan(int sdkInt) {
        return Build.VERSION.SDK_INT < sdkInt;
    }

    /**
     * The first encoder that supports mime, or null.
     */
    public static MediaCodecInfo selectCodecInfo(String mime) {
        return VideoEncoderHelper.findEncoderInfo(mime);
    }

    public static AudioConfiguration createAudioEncodeConfiguration(int sampleRate, int channelCount) {
        AudioConfiguration configuration = AudioConfiguration.createDefault();
        configuration.frequency = sampleRate;
        configuration.channel = channelCount;
        return configuration;
    }

    public static MediaFormat getAudioEncodeFormat(AudioConfiguration configuration) {
        return MediaFormatFactory.createAudioFormat(configuration);
    }

    public static MediaFormat getVideoFormat(VideoConfiguration configuration) {
        return VideoEncoderHelper.createFormat(configuration);
    }

    /**
     * The encoder settings for a transcode of the file described by metadata: its picture upright
     * (stored rotation plus the extra rotation), scaled down to fit maxWidth x maxHeight, or a
     * maxWidth square that the picture is fitted into when keepAspect is set; bitrate in kbps,
     * the default when it is 0.
     */
    public static VideoConfiguration createVideoConfiguration(VideoMetadata metadata, int maxWidth, int maxHeight,
                                                              int bitrate, int rotation, boolean keepAspect) {
        if (keepAspect) {
            return createVideoConfigurationForRectClip(metadata, maxWidth, maxWidth, bitrate);
        }
        int width = metadata.getWidth();
        int height = metadata.getHeight();
        if ((metadata.getRotation() + rotation) % 180 != 0) {
            width = metadata.getHeight();
            height = metadata.getWidth();
        }
        float scale = Math.min(1f, Math.min(maxWidth / (float) width, maxHeight / (float) height));
        return createVideoConfigurationForRectClip(metadata, Math.round(width * scale), Math.round(height * scale), bitrate);
    }

    /**
     * The encoder settings for an output of exactly width x height, bitrate in kbps (the default
     * when it is 0).
     */
    public static VideoConfiguration createVideoConfigurationForRectClip(VideoMetadata metadata, int width, int height,
                                                                         int bitrate) {
        VideoConfiguration.Builder builder = new VideoConfiguration.Builder().setSize(width, height);
        if (bitrate > 0) {
            builder.setBps(bitrate);
        }
        return builder.build();
    }

    /**
     * An AVC encoder format with the source's size and frame rate, at bitrate kbps.
     */
    public static MediaFormat copyVideoFormat(MediaFormat source, int bitrate) {
        VideoConfiguration configuration = new VideoConfiguration.Builder()
                .setSize(source.getInteger(MediaFormat.KEY_WIDTH), source.getInteger(MediaFormat.KEY_HEIGHT))
                .setBps(bitrate)
                .build();
        if (source.containsKey(MediaFormat.KEY_FRAME_RATE)) {
            configuration.fps = source.getInteger(MediaFormat.KEY_FRAME_RATE);
        }
        return getVideoFormat(configuration);
    }

    /**
     * Writes the 7-byte ADTS header (AAC LC, no CRC) for a raw AAC frame of length bytes. A rate
     * missing from the table is written as 44100.
     */
    public static void generateAdts(byte[] header, int sampleRate, int channelCount, int length) {
        int frameLength = length + 7;
        int rateIndex = 4;
        for (int i = 0; i < ADTS_SAMPLE_RATES.length; i++) {
            if (ADTS_SAMPLE_RATES[i] == sampleRate) {
                rateIndex = i;
                break;
            }
        }
        int profile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
        header[0] = (byte) 0xFF;
        header[1] = (byte) 0xF1;
        header[2] = (byte) (((profile - 1) << 6) + (rateIndex << 2) + (channelCount >> 2));
        header[3] = (byte) (((channelCount & 3) << 6) + (frameLength >> 11));
        header[4] = (byte) ((frameLength & 0x7FF) >> 3);
        header[5] = (byte) (((frameLength & 7) << 5) + 0x1F);
        header[6] = (byte) 0xFC;
    }

    /**
     * The time of the last key frame at or before timeUs in the file's video track.
     */
    public static long getKeyFramePts(String path, long timeUs) throws IOException {
        MediaExtractor extractor = createExtractor(path);
        try {
            getAndSelectVideoTrackIndex(extractor);
            extractor.seekTo(timeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            return extractor.getSampleTime();
        } finally {
            extractor.release();
        }
    }
}

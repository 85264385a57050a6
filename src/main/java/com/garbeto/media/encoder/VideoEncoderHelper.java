/*
 * Builds an H.264 ("video/avc") MediaFormat from a VideoConfiguration and creates an encoder from
 * it. createEncoder calls createFormat, then selectColorFormat, which takes the first encoder for
 * that type from findEncoderInfo and asks pickColorFormat for its first planar or semi-planar YUV
 * 420 color format. That format replaces the surface color format set by createFormat and is
 * handed back to the caller through ColorFormatHolder. On API 21 and up, createFormat also reads
 * the encoder's capabilities to choose a bitrate mode and a complexity. If no encoder or usable
 * color format is found, a RuntimeException is thrown.
 */
package com.garbeto.media.encoder;

import android.annotation.TargetApi;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.util.Range;

import com.garbeto.media.codec.CodecFactory;
import com.garbeto.media.codec.CodecWrapper;
import com.garbeto.media.configuration.VideoConfiguration;
import com.garbeto.media.device.DeviceBlacklist;
import com.garbeto.media.utils.Logger;
import com.garbeto.media.utils.MediaUtil;

import java.io.IOException;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class VideoEncoderHelper {

    /**
     * Out-parameter that lets createEncoder report the chosen color format, since its return value
     * is already the codec wrapper.
     */
    public static class ColorFormatHolder {
        public int colorFormat;
    }

    public static MediaFormat createFormat(VideoConfiguration configuration) {
        MediaFormat format = MediaFormat.createVideoFormat("video/avc",
                MediaUtil.getVideoSize(configuration.width),
                MediaUtil.getVideoSize(configuration.height));

        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, configuration.bps * 1000); // kbps -> bps
        int fps = configuration.fps;

        // On listed devices the configured rate is ignored, so a configuration of 30 fps still
        // encodes at 15.
        if (DeviceBlacklist.isFpsBlacklisted()) {
            Logger.info("LfMedia", "Device in fps setting black list, so set mediacodec fps 15");
            fps = 15;
        }

        format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, configuration.ifi);
        // The encoder capability queries below exist only from API 21, so older devices keep the
        // encoder's default bitrate mode and complexity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MediaCodecInfo codecInfo = MediaUtil.selectCodecInfo("video/avc");
            if (codecInfo != null) {
                MediaCodecInfo.CodecCapabilities codecCapabilities = codecInfo.getCapabilitiesForType("video/avc");
                if (codecCapabilities != null) {
                    MediaCodecInfo.EncoderCapabilities encoderCapabilities = codecCapabilities.getEncoderCapabilities();
                    if (encoderCapabilities != null) {
                        // CBR is preferred and VBR is the fallback; if neither is supported, no
                        // bitrate mode key is set.
                        if (encoderCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR)) {
                            format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
                        } else if (encoderCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR)) {
                            format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
                        }

                        // The lowest value in the encoder's complexity range is used.
                        Range<Integer> complexityRange = encoderCapabilities.getComplexityRange();
                        if (complexityRange != null) {
                            format.setInteger(MediaFormat.KEY_COMPLEXITY, complexityRange.getLower());
                        }
                    }
                }
            }
        }
        return format;
    }

    public static CodecWrapper createEncoder(VideoConfiguration configuration, ColorFormatHolder holder) throws IOException {
        MediaFormat format = createFormat(configuration);
        int encodeFormat = selectColorFormat();
        Log.i("media-test", "encodeFormat:" + encodeFormat);
        // Set before the codec is created, so the caller sees the format even if codec creation
        // then throws IOException.
        holder.colorFormat = encodeFormat;
        // Overrides the COLOR_FormatSurface value that createFormat wrote, so this encoder is fed
        // buffers rather than a surface.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                encodeFormat);
        CodecWrapper codecWrapper = CodecFactory.createVideoEncoderFromFormat
                (format);
        return codecWrapper;
    }

    public static int selectColorFormat() {
        MediaCodecInfo mediaCodecInfo = findEncoderInfo("video/avc");
        if (mediaCodecInfo == null) {
            throw new RuntimeException("not support mime type:video/avc");
        }

        int format = pickColorFormat(mediaCodecInfo, "video/avc");
        // Zero is pickColorFormat's marker for "none of the advertised formats is supported".
        if (format == 0) {
            throw new RuntimeException("not support format");
        }

        return format;
    }

    public static MediaCodecInfo findEncoderInfo(String mimeType) {
        // Walks codecs in MediaCodecList order and returns the first encoder whose types match
        // case-insensitively, or null if none does.
        for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
            MediaCodecInfo mediaCodecInfo = MediaCodecList.getCodecInfoAt(i);
            if (!mediaCodecInfo.isEncoder()) {
                continue;
            }
            String[] types = mediaCodecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(mimeType)) {
                    return mediaCodecInfo;
                }
            }
        }
        return null;
    }

    private static int pickColorFormat(MediaCodecInfo mediaCodecInfo, String mimeType) {
        MediaCodecInfo.CodecCapabilities capabilities = mediaCodecInfo.getCapabilitiesForType(mimeType);
        // Formats are tried in the order the codec advertises them, so the codec's own ordering
        // decides between planar and semi-planar.
        for (int i = 0; i < capabilities.colorFormats.length; i++) {
            int format = capabilities.colorFormats[i];
            logColorFormat(format);
            if (isSupportedColorFormat(format)) {
                return format;
            }
        }
        Logger.error("VideoMediaCodec", "couldn't find a good color format for " + mediaCodecInfo.getName() + " / " + mimeType);
        return 0;
    }

    /**
     * Logs a name only for the constant values listed here; any other value is not logged.
     */
    private static void logColorFormat(int format) {
        if (format == 2130706688) {
            Log.i("media-test", "COLOR_TI_FormatYUV420PackedSemiPlanar");
        } else if (format == 2130708361) {
            Log.i("media-test", "COLOR_FormatSurface");
        } else if (format == 2130747392) {
            Log.i("media-test", "COLOR_Format32bitABGR8888");
        } else if (format == 2135033992) {
            Log.i("media-test", "COLOR_FormatYUV420Flexible");
        } else if (format == 2135042184) {
            Log.i("media-test", "COLOR_FormatYUV422Flexible");
        } else if (format == 2135181448) {
            Log.i("media-test", "COLOR_FormatYUV444Flexible");
        } else if (format == 2134292616) {
            Log.i("media-test", "COLOR_FormatRGBFlexible");
        } else if (format == 2134288520) {
            Log.i("media-test", "COLOR_FormatRGBAFlexible");
        } else if (format == 2141391872) {
            Log.i("media-test", "COLOR_QCOM_FormatYUV420SemiPlanar");
        }
    }

    /**
     * Only the two YUV 420 layouts are accepted; flexible and vendor-specific formats are
     * rejected.
     */
    private static boolean isSupportedColorFormat(int colorFormat) {
        return colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar ||
                colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
    }
}

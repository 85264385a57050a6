/*
 * Builds MediaCodec instances wrapped in CodecWrapper, each created by MIME type. The audio and
 * video encoder methods configure the codec for encoding, with no surface or crypto, before
 * returning it. createEncoder and createDecoder return unconfigured wrappers, so the caller must
 * configure them before start. Video formats built here are AVC, taken from a VideoConfiguration
 * with a surface input color format and a frame rate that a device blacklist can force to 15. On
 * Lollipop and later, the bitrate mode and complexity come from the selected encoder's
 * capabilities.
 */
package com.garbeto.media.codec;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Range;
import android.view.Surface;

import com.garbeto.media.configuration.AudioConfiguration;
import com.garbeto.media.configuration.VideoConfiguration;
import com.garbeto.media.core.format.MediaFormatFactory;
import com.garbeto.media.device.DeviceBlacklist;
import com.garbeto.media.utils.Logger;
import com.garbeto.media.utils.MediaUtil;

import java.io.IOException;

@TargetApi(value = Build.VERSION_CODES.JELLY_BEAN)
public class CodecFactory {

    public static int encoderMode = 1;

    /**
     * Same as the two-argument form with no format, so the format is built from the configuration.
     */
    public static CodecWrapper createAudioEncoder(AudioConfiguration audio) throws IOException {
        return createAudioEncoder(audio, null);
    }

    /**
     * 创建音频编码器
     */
    public static CodecWrapper createAudioEncoder(AudioConfiguration audio, MediaFormat format) throws IOException {

        // The codec is chosen by the MIME type of the given format, or of the format built from the
        // configuration when none is given, and it is configured as an encoder with no surface.
        final MediaFormat mediaFormat = format != null ? format : MediaFormatFactory.createAudioFormat(audio);
        // createEncoderByType throws IOException when no encoder can be created for this type, and
        // the exception reaches the caller.
        final String mineType = MediaFormatFactory.getMime(mediaFormat);
        final CodecWrapper encoder = new CodecWrapper(
                MediaCodec.createEncoderByType(mineType), true);
        encoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        return encoder;
    }

    /**
     * 创建视频编码器,直接传如mediaformat
     */
    public static CodecWrapper createVideoEncoderFromFormat(MediaFormat format) throws IOException {

        // The codec is always AVC, so the MIME key inside the given format plays no part in
        // choosing it.
        final String mineType = MediaFormat.MIMETYPE_VIDEO_AVC;
        final CodecWrapper encoder = new CodecWrapper(
                MediaCodec.createEncoderByType(mineType), true);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        return encoder;
    }

    /**
     * 创建视频编码器
     */
    private static CodecWrapper createVideoEncoderWithColorFormat(VideoConfiguration option, int colorFormat) throws IOException {

        final MediaFormat format = buildVideoFormat(option);
        // Overwrites the surface color format that buildVideoFormat set with the one passed in.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        return createVideoEncoderFromFormat(format);
    }

    /**
     * Builds an AVC format from the configuration's size, bitrate, frame rate and key-frame
     * interval, and on Lollipop and later adds encoder-specific tuning.
     */
    private static MediaFormat buildVideoFormat(VideoConfiguration option) {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
                MediaUtil.getVideoSize(option.width), MediaUtil.getVideoSize(option.height));
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // bps is scaled by 1000; for example 800 becomes 800000 in KEY_BIT_RATE.
        format.setInteger(MediaFormat.KEY_BIT_RATE, option.bps * 1000);

        int fps = option.fps;
        // Blacklisted devices get 15 fps, whatever option.fps says.
        if (DeviceBlacklist.isFpsBlacklisted()) {
            Logger.log("DemoMedia", "Device in fps setting black list, so set mediacodec fps 15");
            fps = 15;
        }

        format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, option.ifi);

        // The bitrate mode and complexity queries use Lollipop APIs; on older versions the format
        // gets neither key.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            MediaCodecInfo encoder = MediaUtil.selectCodecInfo(MediaFormat.MIMETYPE_VIDEO_AVC);

            if (encoder != null) {
                MediaCodecInfo.CodecCapabilities capabilities;

                capabilities = encoder.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
                if (null != capabilities) {
                    MediaCodecInfo.EncoderCapabilities encoderCapabilities;
                    encoderCapabilities = capabilities.getEncoderCapabilities();
                    if (null != encoderCapabilities) {
                        // CBR is preferred, and VBR is used only when CBR is unsupported; with
                        // neither, no bitrate mode is set.
                        if (encoderCapabilities.isBitrateModeSupported(
                                MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR))
                            format.setInteger(MediaFormat.KEY_BITRATE_MODE,
                                    MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
                        else if (encoderCapabilities.isBitrateModeSupported(
                                MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR))
                            format.setInteger(MediaFormat.KEY_BITRATE_MODE,
                                    MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);

                        Range<Integer> complexityRange = encoderCapabilities.getComplexityRange();
                        if (null != complexityRange) //set complexity to the min value
                            format.setInteger(MediaFormat.KEY_COMPLEXITY, complexityRange.getLower());
                    }
                }
            }
        }
        return format;
    }

    /**
     * 创建视频编码器
     */
    @TargetApi(value = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static CodecWrapper createVideoEncoder(VideoConfiguration option) throws IOException {

        // Passes the surface color format, so the encoder takes its input through a Surface from
        // createInputSurface rather than through input buffers.
        return createVideoEncoderWithColorFormat(option, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
    }

    /**
     * Returns an encoder that is not configured; the caller must call configure before start.
     */
    public static CodecWrapper createEncoder(String mimeType) throws IOException {
        return new CodecWrapper(MediaCodec.createEncoderByType(mimeType), true);
    }

    /**
     * 创建解码器
     */
    public static CodecWrapper createDecoder(MediaFormat format) throws IOException {

        // The format's MIME key picks the decoder type, but the format is not applied here, so the
        // decoder is still unconfigured.
        final String mimeType = format.getString(MediaFormat.KEY_MIME);
        return new CodecWrapper(MediaCodec.createDecoderByType(mimeType), false);
    }

    /**
     * 创建解码器，用于对Surface上的内容解码
     */
    public static CodecWrapper createDecoderWithSurface(MediaFormat format, Surface surface) throws IOException {

        final CodecWrapper decoder = createDecoder(format);
        // Flags 0 configure it as a decoder, so its output buffers can be rendered to the surface.
        decoder.configure(format, surface, null, 0);
        return decoder;
    }
}

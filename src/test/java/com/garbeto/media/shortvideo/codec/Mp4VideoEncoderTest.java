package com.garbeto.media.shortvideo.codec;

import static org.junit.Assert.assertArrayEquals;

import android.media.MediaCodec;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;

import com.garbeto.media.MediaHost;
import com.garbeto.media.codec.CodecFactory;
import com.garbeto.media.codec.CodecWrapper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Mp4VideoEncoderTest {

    private static final byte[] RED = {(byte) 255, 0, 0, (byte) 255};
    private static final byte[] BLUE = {(byte) 255, (byte) 255, 0, 0};

    /**
     * A frame read back from GL, its pixels byte-swapped to A, B, G, R as the transcoders hand them
     * on: width x height, red on the left half and blue on the right.
     */
    private static byte[] halfRedHalfBlue(int width, int height) {
        byte[] frame = new byte[width * height * 4];
        for (int i = 0; i < width * height; i++) {
            System.arraycopy(i % width < width / 2 ? RED : BLUE, 0, frame, i * 4, 4);
        }
        return frame;
    }

    /**
     * Encodes one frame; the codec under test passes its input through, so the output is the YUV
     * data the encoder queued.
     */
    private static byte[] encode(int colorFormat, byte[] frame, int srcWidth, int srcHeight) throws Exception {
        CodecWrapper codec = CodecFactory.createEncoder("video/avc");
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 4, 2);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        final List<byte[]> output = new ArrayList<>();
        Mp4VideoEncoder encoder = new Mp4VideoEncoder(codec);
        encoder.setColorFormat(colorFormat);
        encoder.setSize(4, 2);
        encoder.setListener(new Mp4VideoEncoder.EncoderListener() {
            @Override
            public void onOutputFormatChanged(MediaFormat mediaFormat) {
            }

            @Override
            public void onOutputBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info) {
                output.add(MediaHost.bytes(buffer, info.offset, info.size));
            }

            @Override
            public void onEndOfStream(boolean isFinish) {
            }
        });
        encoder.start(true);
        encoder.encodeFrame(frame, 0, srcWidth, srcHeight);
        encoder.stop(true);
        return output.get(0);
    }

    @Test
    public void rgbaFramesAreConvertedToTheEncodersYuvLayout() throws Exception {
        // Red is Y 82, U 90, V 240 and blue Y 41, U 240, V 110 (BT.601, video range); each 2 x 2
        // block gives one U and one V.
        byte[] i420 = encode(CodecCapabilities.COLOR_FormatYUV420Planar, halfRedHalfBlue(4, 2), 4, 2);
        assertArrayEquals(bytes(82, 82, 41, 41, 82, 82, 41, 41, 90, 240, 240, 110), i420);

        // NV12 interleaves U and V; a frame twice the size is scaled down to the encoder's 4 x 2.
        byte[] nv12 = encode(CodecCapabilities.COLOR_FormatYUV420SemiPlanar, halfRedHalfBlue(8, 4), 8, 4);
        assertArrayEquals(bytes(82, 82, 41, 41, 82, 82, 41, 41, 90, 240, 240, 110), nv12);
    }

    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }
}

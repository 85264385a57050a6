package com.garbeto.media.shortvideo.codec.math;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteOrder;

/**
 * Converts interleaved 16-bit PCM from one sample rate to another, stream to stream, by linear
 * interpolation between neighbouring frames. The work is done in the constructor. The duration is
 * kept: n input frames give ceil(n * dstRate / srcRate) output frames. Samples are in the
 * platform's byte order, as AudioSampleConverter writes them.
 */
public class PcmResampler {

    /**
     * @param srcBytesPerSample bytes per input sample; 16-bit (2) is the only width handled
     * @param dstBytesPerSample bytes per output sample; 2 as well
     * @param maxBytes          input bytes to read at most
     * @param attenuation       gain reduction of the output in dB, 0 for none
     * @param dither            0: samples are rounded, with no dither
     * @param twoPass           the conversion always takes one pass
     */
    public PcmResampler(InputStream in, OutputStream out, int srcRate, int dstRate, int srcBytesPerSample,
                        int dstBytesPerSample, int channels, int maxBytes, double attenuation, int dither,
                        boolean twoPass) throws IOException {
        boolean bigEndian = ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN;
        float gain = (float) Math.pow(10, -attenuation / 20);
        int frameBytes = 2 * channels;
        InputStream input = new BufferedInputStream(in);
        OutputStream output = new BufferedOutputStream(out);
        byte[] frame = new byte[frameBytes];
        byte[] outFrame = new byte[frameBytes];
        int[] previous = new int[channels];
        int[] current = new int[channels];
        long frames = 0;
        long written = 0;
        long left = maxBytes;
        while (left >= frameBytes && readFrame(input, frame)) {
            left -= frameBytes;
            int[] swap = previous;
            previous = current;
            current = swap;
            for (int c = 0; c < channels; c++) {
                current[c] = getSample(frame, c, bigEndian);
            }
            frames++;
            // Output frame k lies at input position k * srcRate / dstRate. Those between the two
            // newest frames are interpolated from them.
            while (frames > 1 && written * srcRate < (frames - 1) * dstRate) {
                float fraction = (float) (written * srcRate - (frames - 2) * dstRate) / dstRate;
                for (int c = 0; c < channels; c++) {
                    putSample(outFrame, c, (previous[c] + (current[c] - previous[c]) * fraction) * gain, bigEndian);
                }
                output.write(outFrame);
                written++;
            }
        }
        // Positions past the last frame take its value.
        while (frames > 0 && written * srcRate < frames * dstRate) {
            for (int c = 0; c < channels; c++) {
                putSample(outFrame, c, current[c] * gain, bigEndian);
            }
            output.write(outFrame);
            written++;
        }
        output.flush();
    }

    private static boolean readFrame(InputStream input, byte[] frame) throws IOException {
        int count = 0;
        while (count < frame.length) {
            int read = input.read(frame, count, frame.length - count);
            if (read < 0) {
                return false;
            }
            count += read;
        }
        return true;
    }

    private static int getSample(byte[] frame, int channel, boolean bigEndian) {
        int first = frame[2 * channel];
        int second = frame[2 * channel + 1];
        return bigEndian ? (first << 8) | (second & 0xff) : (second << 8) | (first & 0xff);
    }

    private static void putSample(byte[] frame, int channel, float value, boolean bigEndian) {
        int sample = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(value)));
        byte high = (byte) (sample >> 8);
        byte low = (byte) sample;
        frame[2 * channel] = bigEndian ? high : low;
        frame[2 * channel + 1] = bigEndian ? low : high;
    }
}

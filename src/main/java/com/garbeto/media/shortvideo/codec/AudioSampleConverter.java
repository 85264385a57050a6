/*
 * Static helpers for raw PCM held in byte arrays. convertPcm changes bit depth and then channel
 * count, and mixBuffers blends two 16-bit streams with a gain for each stream. Multi-byte samples
 * are read and written in the device's native byte order through isBigEndian, bytesToShort and
 * shortToBytes. Only 8- and 16-bit samples and mono/stereo layouts are converted; any other
 * combination leaves that step's input as its output.
 */
package com.garbeto.media.shortvideo.codec;

import java.nio.ByteOrder;

public class AudioSampleConverter {

    /**
     * 转换PCM的声道数以及位深度
     *
     * @param inChannelCount
     * @param inSampleSize
     * @param outChannelCount
     * @param outSampleSize
     */
    public static byte[] convertPcm(byte[] mInBuffer, int inChannelCount, int inSampleSize, int outChannelCount, int outSampleSize) {
        // Converts bits to bytes per sample, for example 16 to 2. Depth is converted first so the
        // channel step works on samples of the output size; for example, 4 bytes of mono 16-bit
        // become 8 bytes of stereo.
        int in = inSampleSize / 8;
        int out = outSampleSize / 8;
        int tempCounnt = mInBuffer.length;
        byte[] tempBuffer = convertBitDepth(in, out, mInBuffer, tempCounnt);
        tempBuffer = convertChannelCount(inChannelCount, outChannelCount, out, tempBuffer, tempBuffer.length);
        return tempBuffer;
    }

    /**
     * 位深度转换
     *
     * @param mInSampleSize
     * @param mOutSampleSize
     * @param buffers
     * @param tempCounnt
     */
    private static byte[] convertBitDepth(int mInSampleSize, int mOutSampleSize, byte[] buffers, int tempCounnt) {
        // When the sizes match, the same array is returned rather than a copy.
        if (mInSampleSize == mOutSampleSize) {
            return buffers;
        }
        byte[] outBuffers;
        switch (mInSampleSize) {
            case 1:
                if (mOutSampleSize == 2) {
                    outBuffers = new byte[tempCounnt * 2];
                    for (int i = 0; i < tempCounnt; i++) {
                        // For 8 to 16 bits, each signed byte is scaled by 256 into the high byte:
                        // 3 becomes 768 and -1 becomes -256.
                        short outShort = (short) (buffers[i] * 256);
                        byte[] bytes = shortToBytes(outShort, isBigEndian());
                        outBuffers[2 * i] = bytes[0];
                        outBuffers[2 * i + 1] = bytes[1];
                    }
                    return outBuffers;
                }
                break;
            case 2:
                if (mOutSampleSize == 1) {
                    // For 16 to 8 bits, integer division by 256 keeps the high part and truncates
                    // toward zero: 768 becomes 3 and -300 becomes -1.
                    outBuffers = new byte[tempCounnt / 2];
                    for (int i = 0; i < tempCounnt / 2; i++) {
                        short sh = bytesToShort(buffers[2 * i], buffers[2 * i + 1], isBigEndian());
                        outBuffers[i] = (byte) (sh / 256);
                    }
                    return outBuffers;
                }
                break;
        }

        return buffers;
    }

    /**
     * 声道转换
     *
     * @param inChannelCount
     * @param outChannelCount
     * @param mOutSampleSize  单个采样点的bytes数
     * @param buffers
     * @param tempCounnt
     */
    private static byte[] convertChannelCount(int inChannelCount, int outChannelCount, int mOutSampleSize, byte[] buffers,
                                              int tempCounnt) {
        if (inChannelCount == outChannelCount) {
            return buffers;
        }
        byte[] outBuffers;
        switch (inChannelCount) {
            case 1:
                switch (mOutSampleSize) {
                    case 1:
                        if (outChannelCount == 2) {
                            // For mono to stereo at 8 bits, each byte is written twice, once for
                            // left and once for right.
                            outBuffers = new byte[tempCounnt * 2];
                            for (int i = 0; i < tempCounnt; i++) {
                                outBuffers[2 * i] = buffers[i];
                                outBuffers[2 * i + 1] = buffers[i];
                            }
                            return outBuffers;
                        }
                        break;
                    case 2:
                        if (outChannelCount == 2) {
                            outBuffers = new byte[tempCounnt * 2];
                            // For mono to stereo at 16 bits, i steps over whole 2-byte samples and
                            // each sample is written twice, so input bytes i and i+1 land at 2i
                            // through 2i+3.
                            for (int i = 0; i < tempCounnt; i = i + 2) {
                                outBuffers[2 * i] = buffers[i];
                                outBuffers[2 * i + 1] = buffers[i + 1];
                                outBuffers[2 * i + 2] = buffers[i];
                                outBuffers[2 * i + 3] = buffers[i + 1];
                            }
                            return outBuffers;
                        }
                        break;
                }
                break;
            case 2:
                switch (mOutSampleSize) {
                    case 1:
                        if (outChannelCount == 1) {
                            outBuffers = new byte[tempCounnt / 2];
                            for (int i = 0; i < tempCounnt / 2; i++) {
                                // For stereo to mono at 8 bits, left and right are summed as
                                // shorts so the sum cannot wrap, then halved by an arithmetic
                                // shift: 100 and 50 give 75.
                                outBuffers[i] = (byte) (((short) buffers[2 * i] + (short) buffers[2 * i + 1]) >> 1);
                            }
                            return outBuffers;
                        }
                        break;
                    case 2:
                        if (outChannelCount == 1) {
                            outBuffers = new byte[tempCounnt / 2];
                            // For stereo to mono at 16 bits, each 4-byte frame starting at 2i is
                            // averaged into one sample written at i, so 2 output bytes are
                            // produced per 4 input bytes.
                            for (int i = 0; i < tempCounnt / 2; i = i + 2) {
                                byte[] bytes = averageSample(buffers[2 * i], buffers[2 * i + 1], buffers[2 * i + 2], buffers[2 * i + 3], isBigEndian());
                                outBuffers[i] = bytes[0];
                                outBuffers[i + 1] = bytes[1];
                            }
                            return outBuffers;
                        }
                        break;
                }
                break;
        }

        return buffers;
    }

    /**
     * 0x1234 gives {0x34, 0x12} in little-endian order and {0x12, 0x34} in big-endian order.
     */
    public static byte[] shortToBytes(short data, boolean isBigEndian) {
        byte[] bResult = new byte[2];
        if (isBigEndian) {
            bResult[1] = (byte) (data & 0xff);
            bResult[0] = (byte) ((data >> 8) & 0xff);
        }
        else {
            bResult[0] = (byte) (data & 0xff);
            bResult[1] = (byte) ((data >> 8) & 0xff);
        }

        return bResult;
    }

    /**
     * Each byte is masked with 0xFF so a negative low byte cannot sign-extend over the high byte.
     * b1 is the high byte for big-endian and the low byte otherwise.
     */
    private static short bytesToShort(byte b1, byte b2, boolean isBigEndian) {
        short answer = 0;
        if (isBigEndian) {
            answer = 0;
            answer = (short) (answer | (b1 & 0xFF));
            answer = (short) (answer << 8);
            answer = (short) (answer | (b2 & 0xFF));

        }
        else {
            answer = 0;
            answer = (short) (answer | (b2 & 0xFF));
            answer = (short) (answer << 8);
            answer = (short) (answer | (b1 & 0xFF));
        }
        return answer;
    }

    private static byte[] averageSample(byte b1, byte b2, byte b3, byte b4, boolean isBigEndian) {
        short mixed = 0;
        short mix1 = bytesToShort(b1, b2, isBigEndian);
        short mix2 = bytesToShort(b3, b4, isBigEndian);
        // Each sample is halved before adding so the sum stays within short range: 30000 and 30000
        // give 30000 instead of wrapping. Each half truncates, so -1 and -1 average to 0.
        mixed = (short) (mix1 / 2 + mix2 / 2);

        return shortToBytes(mixed, isBigEndian);
    }

    private static short mixSample(byte b1, byte b2, byte b3, byte b4, float factor1, float factor2, boolean isBigEndian) {
        short mixed = 0;
        int m1 = bytesToShort(b1, b2, isBigEndian);
        int m2 = bytesToShort(b3, b4, isBigEndian);
        // The weighted sum is computed in float, truncated to int and clamped to the short range:
        // 20000 and 20000 with gains of 1.0 give 40000, which is clamped to 32767.
        int mix = (int) (m1 * factor1 + m2 * factor2);
        if (mix > Short.MAX_VALUE ) mix = Short.MAX_VALUE;
        if (mix < Short.MIN_VALUE ) mix = Short.MIN_VALUE;

        mixed = (short) mix;

        return mixed;
    }

    private static boolean isBigEndian() {
        return (ByteOrder.nativeOrder().equals(ByteOrder.BIG_ENDIAN));
    }

    /**
     * The output length is the larger byte count. The first min/2 16-bit samples are mixed, with
     * factor1 applied to bytes1; the remainder is copied unmixed from the longer buffer. With
     * counts 8 and 4, two samples are mixed and bytes 4 to 7 come from bytes1. With equal odd
     * counts, the last byte stays zero.
     */
    public static byte[] mixBuffers(byte[] bytes1, byte[] bytes2, int byteCount1, int byteCount2, float factor1, float factor2) {
        int min = Math.min(byteCount1, byteCount2);
        int max = Math.max(byteCount1, byteCount2);

        byte[] mixedBuf = new byte[max];

        int mixCount = min / 2;
        int i = 0;
        for (; i < mixCount; i++) {
            byte b1 = bytes1[2 * i];
            byte b2 = bytes1[2 * i + 1];

            byte b3 = bytes2[2 * i];
            byte b4 = bytes2[2 * i + 1];

            short sh = mixSample(b1, b2, b3, b4, factor1, factor2, isBigEndian());
            byte[] bytes = shortToBytes(sh, isBigEndian());
            mixedBuf[2 * i] = bytes[0];
            mixedBuf[2 * i + 1] = bytes[1];
        }

        if (byteCount1 != byteCount2) {
            int index = i * 2;
            if (byteCount1 > byteCount2) {
                for (int j = index; j < mixedBuf.length; j++) {
                    mixedBuf[j] = bytes1[j];
                }
            }
            else {
                for (int j = index; j < mixedBuf.length; j++) {
                    mixedBuf[j] = bytes2[j];
                }
            }
        }

        return mixedBuf;
    }
}

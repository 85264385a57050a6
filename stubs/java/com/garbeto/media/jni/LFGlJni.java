/*
 * Stand-in for the media library's native colour converter (a JNI library), written in Java. It
 * does the real work: scales an RGBA frame to the encoder's size and converts it to YUV 4:2:0
 * (BT.601, video range) as I420 (Y plane, U plane, V plane) or NV12 (Y plane, interleaved U V).
 *
 * Each pixel of rgba is one 32-bit RGBA word stored little-endian, so its bytes run A, B, G, R:
 * the order the callers produce by swapping the bytes of glReadPixels' R, G, B, A output.
 */
package com.garbeto.media.jni;

public class LFGlJni {

    public static byte[] convertRGBA2I420(byte[] rgba, int srcWidth, int srcHeight, int dstWidth, int dstHeight,
                                          boolean flipVertical, int rotation) {
        return convert(rgba, srcWidth, srcHeight, dstWidth, dstHeight, flipVertical, rotation, false);
    }

    public static byte[] convertRGBA2NV12(byte[] rgba, int srcWidth, int srcHeight, int dstWidth, int dstHeight,
                                          boolean flipVertical, int rotation) {
        return convert(rgba, srcWidth, srcHeight, dstWidth, dstHeight, flipVertical, rotation, true);
    }

    /**
     * rotation turns the picture clockwise by 90, 180 or 270 degrees; dstWidth x dstHeight is the
     * size after turning. The source is scaled to it by nearest pixel; each chroma sample averages
     * a 2 x 2 block.
     */
    private static byte[] convert(byte[] rgba, int srcWidth, int srcHeight, int dstWidth, int dstHeight,
                                  boolean flipVertical, int rotation, boolean interleaved) {
        int chromaWidth = (dstWidth + 1) / 2;
        int chromaHeight = (dstHeight + 1) / 2;
        int ySize = dstWidth * dstHeight;
        byte[] out = new byte[ySize + 2 * chromaWidth * chromaHeight];
        int[] rgb = new int[3];
        int[] sum = new int[3];
        for (int cy = 0; cy < chromaHeight; cy++) {
            for (int cx = 0; cx < chromaWidth; cx++) {
                sum[0] = sum[1] = sum[2] = 0;
                int count = 0;
                for (int y = cy * 2; y < Math.min(cy * 2 + 2, dstHeight); y++) {
                    for (int x = cx * 2; x < Math.min(cx * 2 + 2, dstWidth); x++) {
                        sample(rgba, srcWidth, srcHeight, dstWidth, dstHeight, flipVertical, rotation, x, y, rgb);
                        out[y * dstWidth + x] = (byte) (((66 * rgb[0] + 129 * rgb[1] + 25 * rgb[2] + 128) >> 8) + 16);
                        sum[0] += rgb[0];
                        sum[1] += rgb[1];
                        sum[2] += rgb[2];
                        count++;
                    }
                }
                int r = sum[0] / count, g = sum[1] / count, b = sum[2] / count;
                byte u = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                byte v = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                int index = cy * chromaWidth + cx;
                if (interleaved) {
                    out[ySize + index * 2] = u;
                    out[ySize + index * 2 + 1] = v;
                } else {
                    out[ySize + index] = u;
                    out[ySize + chromaWidth * chromaHeight + index] = v;
                }
            }
        }
        return out;
    }

    /**
     * Writes R, G, B of the source pixel that lands on output pixel x, y.
     */
    private static void sample(byte[] rgba, int srcWidth, int srcHeight, int dstWidth, int dstHeight,
                               boolean flipVertical, int rotation, int x, int y, int[] rgb) {
        // Position in the turned picture, then back to the unturned one.
        boolean quarter = rotation == 90 || rotation == 270;
        int w = quarter ? dstHeight : dstWidth;
        int h = quarter ? dstWidth : dstHeight;
        int ux, uy;
        if (rotation == 90) {
            ux = y;
            uy = h - 1 - x;
        } else if (rotation == 180) {
            ux = w - 1 - x;
            uy = h - 1 - y;
        } else if (rotation == 270) {
            ux = w - 1 - y;
            uy = x;
        } else {
            ux = x;
            uy = y;
        }
        int sx = ux * srcWidth / w;
        int sy = uy * srcHeight / h;
        if (flipVertical) {
            sy = srcHeight - 1 - sy;
        }
        int offset = (sy * srcWidth + sx) * 4;
        rgb[0] = rgba[offset + 3] & 0xff;
        rgb[1] = rgba[offset + 2] & 0xff;
        rgb[2] = rgba[offset + 1] & 0xff;
    }
}

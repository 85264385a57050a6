/*
 * Volume helpers: getVolume returns a shared static factor that starts at 1.0, and applyVolume
 * multiplies PCM samples by a factor it is given.
 */
package com.garbeto.media.shortvideo.audio;

public class AudioVolume {
    private static float volume = 1.0f;

    public static float getVolume() {
        return volume;
    }

    // Scales 16-bit little-endian PCM samples in place, clamping to the 16-bit range.
    public static void applyVolume(byte[] buf, int length, float v) {
        // A factor of exactly 1.0 changes nothing, so the method returns early. length should be
        // even, since each step reads two bytes.
        if (buf == null || length <= 0 || v == 1.0f) {
            return;
        }
        int sample, i = 0;
        while (i < length) {
            sample = buf[i];
            sample &= 0xff;
            // The low byte is masked and the high byte keeps its sign, so bytes 0x18 then 0xFC
            // give -1000.
            sample |= buf[i + 1] << 8;
            float scaled = sample * v;
            if (scaled >= 32767.0f) {
                buf[i] = (byte) 0xff;
                buf[i + 1] = 0x7f;
            } else if (scaled <= -32768.0f) {
                buf[i] = 0x00;
                buf[i + 1] = (byte) 0x80;
            } else {
                // Rounds to the nearest integer. For example, -1000 at 0.5 becomes -500.
                int rounded = Math.round(scaled);
                buf[i] = (byte) (rounded & 0xff);
                buf[i + 1] = (byte) ((rounded >> 8) & 0xff);
            }
            i += 2;
        }
    }
}

/*
 * Checks the static PCM helpers of AudioSampleConverter against hand-worked 16-bit samples in
 * native byte order.
 */
package com.garbeto.media.shortvideo.codec;

import static org.junit.Assert.assertArrayEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioSampleConverterTest {

    private static byte[] pcm(short... samples) {
        ByteBuffer buffer = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.nativeOrder());
        for (short s : samples) {
            buffer.putShort(s);
        }
        return buffer.array();
    }

    @Test
    public void mixesWeightedSamplesClampsAndKeepsTheLongerTail() {
        byte[] voice = pcm((short) 1000, (short) 30000, (short) -30000, (short) 7);
        byte[] music = pcm((short) 2000, (short) 10000, (short) -10000);

        // Voice weight 1.0 and music weight 0.5, each over its buffer's full length.
        byte[] mixed = AudioSampleConverter.mixBuffers(voice, music, voice.length, music.length, 1.0f, 0.5f);

        // 1000 + 2000 × 0.5 = 2000; 30000 + 5000 clamps to 32767; -35000 clamps to -32768; the
        // voice's fourth sample, 7, has no music to mix with.
        assertArrayEquals(pcm((short) 2000, (short) 32767, (short) -32768, (short) 7), mixed);
    }

    @Test
    public void convertsMonoEightBitToStereoSixteenBit() {
        // One channel of 8-bit samples to two channels of 16-bit samples.
        byte[] out = AudioSampleConverter.convertPcm(new byte[] {100, -2}, 1, 8, 2, 16);

        // Each byte is shifted up 8 bits and duplicated: 100 → 25600, -2 → -512.
        assertArrayEquals(pcm((short) 25600, (short) 25600, (short) -512, (short) -512), out);
    }
}

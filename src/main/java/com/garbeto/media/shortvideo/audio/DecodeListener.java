/*
 * Callbacks for decoded audio buffers, output format changes and the end of decoding, with whether
 * a stop was requested.
 */
package com.garbeto.media.shortvideo.audio;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

public interface DecodeListener {
    void onAudioDecode(ByteBuffer buffer, MediaCodec.BufferInfo info);

    void onAudioFormatChanged(MediaFormat format);

    void onDecodeFinished(boolean stopRequested);
}

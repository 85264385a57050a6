/*
 * Callbacks for encoded audio buffers, the encoder's output format and the end of encoding, with
 * whether a stop was requested.
 */
package com.garbeto.media.shortvideo.audio;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

public interface EncodeListener {
    void onAudioEncode(ByteBuffer buffer, MediaCodec.BufferInfo info);

    void onAudioFormatChange(MediaFormat format);

    void onEncodeFinished(boolean stopRequested);
}

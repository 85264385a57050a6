package com.garbeto.media.shortvideo.audio;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * Callbacks run on the encoder's output thread. Buffers are valid only during the call.
 */
public interface EncodeListener {
    void onAudioEncode(ByteBuffer b, MediaCodec.BufferInfo i);

    void onAudioFormatChange(MediaFormat f);

    void onEncodeFinished(boolean m);
}

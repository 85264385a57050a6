package com.garbeto.media.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * Output of an AudioEncoder, called on its output thread. The buffer is valid only during the call.
 */
public interface AudioEncodeCallback {
    void onAudioEncode(ByteBuffer buffer, MediaCodec.BufferInfo info);

    void onAudioFormatChange(MediaFormat format);
}

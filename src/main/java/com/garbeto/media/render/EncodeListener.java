package com.garbeto.media.render;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * A listener to receive encoded data and format changes
 */
public interface EncodeListener {
    void onEncodedData(ByteBuffer data, MediaCodec.BufferInfo bufferInfo);

    void onFormatChanged(MediaFormat format);
}

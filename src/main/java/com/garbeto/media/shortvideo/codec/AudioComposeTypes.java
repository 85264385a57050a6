/*
 * Shared types for composing a single audio file: a lifecycle state enum, and a callback interface
 * that receives composed audio buffers, the encoder output format, progress and completion.
 */
package com.garbeto.media.shortvideo.codec;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;

import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class AudioComposeTypes {
    public enum ComposeState {
        INIT,
        PREPARED,
        RUNNING,
        ERROR,
        INTERRUPT,
        FINISHED
    }

    public interface AudioComposeListener {
        void onProgress(float progress);
        void onFormatChanged(MediaFormat format);
        void onBuffer(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo);
        void onFinished(boolean isInterrupt);
    }
}

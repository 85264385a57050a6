package com.garbeto.media.processor;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * A sink for encoded audio and video: formats first, then samples, between start and stop.
 */
public interface IProcessor {
    void start();

    void pause();

    void resume();

    void stop();

    void release();

    void onAudioFormatChange(MediaFormat format);

    void onVideoFormatChange(MediaFormat format);

    void onVideoData(ByteBuffer buffer, MediaCodec.BufferInfo info);

    void onAudioData(ByteBuffer buffer, MediaCodec.BufferInfo info);

    void setNeedVideoAudio(boolean video, boolean audio);
}

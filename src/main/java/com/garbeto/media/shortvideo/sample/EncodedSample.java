/*
 * Pairs a sample's byte buffer with its MediaCodec buffer info.
 */
package com.garbeto.media.shortvideo.sample;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

public class EncodedSample {
  public ByteBuffer data;
  public MediaCodec.BufferInfo info;
}

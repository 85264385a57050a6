/*
 * start() opens the source and its codec; the caller then alternates decode() with reads from
 * getBuffer() until decode() adds nothing more, and stop() releases the codec and the extractor.
 * Each decoded chunk is copied out of the codec, converted to the set channel count, resampled
 * when the source rate differs from the set rate, and appended to the buffer. The channel count
 * and rate are read again for every chunk, so a change takes effect only from the next chunk.
 */
package com.garbeto.media.soundeffect.compose;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import com.garbeto.media.codec.CodecFactory;
import com.garbeto.media.codec.CodecWrapper;
import com.garbeto.media.core.util.MediaResources;
import com.garbeto.media.shortvideo.codec.AudioSampleConverter;
import com.garbeto.media.shortvideo.codec.math.PcmResampler;
import com.garbeto.media.utils.Logger;
import com.garbeto.media.utils.MediaUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Decodes an audio file, or the selected audio track of an extractor, on the caller's thread.
 * Each decode() pumps the codec until some PCM is buffered or the stream has ended. The PCM is
 * 16-bit at the channel count and sample rate set, and is read from getBuffer().
 */
public class EffectAudioDecoder {
  private static final String TAG = "EffectAudioDecoder";

  private String path;
  private MediaExtractor extractor;
  private CodecWrapper codec;
  private ByteBuffer[] inputBuffers;
  private ByteBuffer[] outputBuffers;
  private MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
  private PcmBuffer buffer = new PcmBuffer();
  private int channelCount = 1;
  private int sampleRate = 44100;
  private int sourceChannelCount;
  private int sourceSampleRate;
  private boolean ready;
  private boolean inputEnded;
  private boolean outputEnded;

  /**
   * @param path a file path, or a file: URI of one
   */
  public EffectAudioDecoder(String path) {
    this.path = path.replaceFirst("^file:/+", "/");
  }

  public EffectAudioDecoder(MediaExtractor extractor) {
    this.extractor = extractor;
  }

  public void setChannelCount(int channelCount) {
    this.channelCount = channelCount;
  }

  public void setSampleRate(int sampleRate) {
    this.sampleRate = sampleRate;
  }

  /**
   * 1: the PCM is pulled from getBuffer(), the one mode there is.
   */
  public void setOutputMode(int mode) {
  }

  /**
   * A file that can't be opened, or has no audio, leaves the decoder not ready.
   */
  public void start() {
    try {
      int track;
      if (extractor == null) {
        extractor = MediaUtil.createExtractor(path);
        track = MediaUtil.getAndSelectAudioTrackIndex(extractor);
      } else {
        // With a caller's extractor, the track is the one the next sample belongs to, so the
        // caller must already have selected the audio track; with no sample left this is -1.
        track = extractor.getSampleTrackIndex();
      }
      if (track < 0) {
        Logger.error(TAG, "no audio track");
        return;
      }
      MediaFormat format = extractor.getTrackFormat(track);
      // These come from the track; the codec's own output format replaces them if it reports one.
      sourceSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
      sourceChannelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
      codec = CodecFactory.createDecoderWithSurface(format, null);
      codec.start();
      inputBuffers = codec.getInputBuffers();
      outputBuffers = codec.getOutputBuffers();
      ready = true;
    } catch (Exception e) {
      Logger.error(TAG, Log.getStackTraceString(e));
    }
  }

  public boolean isReady() {
    return ready;
  }

  public void decode() {
    // Returns as soon as any PCM is waiting, so a caller that has not drained the buffer gets
    // nothing new; it also returns at once when not ready or after end of stream.
    while (ready && !outputEnded && buffer.remaining() == 0) {
      if (!inputEnded) {
        int index = codec.dequeueInputBuffer(10000);
        if (index >= 0) {
          ByteBuffer input = inputBuffers[index];
          input.clear();
          int size = extractor.readSampleData(input, 0);
          // At the end of the data an empty end-of-stream buffer is queued so the codec flushes
          // the output it still holds.
          if (size < 0) {
            codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            inputEnded = true;
          } else {
            codec.queueInputBuffer(index, 0, size, extractor.getSampleTime(), 0);
            extractor.advance();
          }
        }
      }
      // Output is polled on every pass, input or not, which is what drains the codec after the
      // input has ended.
      int index = codec.dequeueOutputBuffer(info, 10000);
      if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
        MediaFormat format = codec.getOutputFormat();
        sourceSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        sourceChannelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
      } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
        outputBuffers = codec.getOutputBuffers();
      } else if (index >= 0) {
        ByteBuffer output = outputBuffers[index];
        // Only offset to offset + size of the codec buffer is valid sample data.
        output.position(info.offset);
        output.limit(info.offset + info.size);
        byte[] pcm = new byte[info.size];
        output.get(pcm);
        codec.releaseOutputBuffer(index, false);
        buffer.append(convert(pcm));
        // The end-of-stream flag stops the loop even when its buffer is empty and appends nothing.
        outputEnded = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
      }
    }
  }

  public PcmBuffer getBuffer() {
    return buffer;
  }

  public void stop() {
    ready = false;
    if (codec != null) {
      codec.stop();
      codec.release();
      codec = null;
    }
    MediaResources.releaseExtractor(extractor);
    extractor = null;
  }

  private byte[] convert(byte[] pcm) {
    byte[] converted = AudioSampleConverter.convertPcm(pcm, sourceChannelCount, 16, channelCount, 16);
    // Example: 44100 in and 44100 set skips the resampler and returns the channel-converted bytes
    // as they are.
    if (sourceSampleRate == sampleRate || converted.length == 0) {
      return converted;
    }
    ByteArrayOutputStream resampled = new ByteArrayOutputStream();
    try {
      // The resampler writes into resampled; after an exception the bytes written so far, possibly
      // none, are returned.
      new PcmResampler(new ByteArrayInputStream(converted), resampled, sourceSampleRate, sampleRate, 2, 2,
          channelCount, Integer.MAX_VALUE, 0, 0, true);
    } catch (Exception e) {
      Logger.error(TAG, Log.getStackTraceString(e));
    }
    return resampled.toByteArray();
  }

  /**
   * Decoded PCM waiting to be read.
   */
  public static class PcmBuffer {
    private byte[] data = new byte[0];
    private int start;

    void append(byte[] bytes) {
      // Compacts while appending: with 10 bytes held, start at 6 and 4 new bytes, the new array
      // holds the 4 unread bytes and then the 4 new ones, and start goes back to 0.
      byte[] joined = new byte[data.length - start + bytes.length];
      System.arraycopy(data, start, joined, 0, data.length - start);
      System.arraycopy(bytes, 0, joined, data.length - start, bytes.length);
      data = joined;
      start = 0;
    }

    public int remaining() {
      return data.length - start;
    }

    /**
     * Takes up to count bytes.
     */
    public byte[] read(int count) {
      // Fewer bytes than asked for come back when fewer remain, and an empty array when none do.
      byte[] bytes = new byte[Math.min(count, remaining())];
      System.arraycopy(data, start, bytes, 0, bytes.length);
      start += bytes.length;
      return bytes;
    }
  }
}

package com.garbeto.media;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.TextureView;
import android.view.ViewGroup;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.concurrent.locks.LockSupport;
import java.util.function.IntUnaryOperator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The audio tests' host. ShadowMediaExtractor serves a track's bytes but gives no sample times and
 * cannot seek; over 16-bit PCM tracks this shadow does both. The AAC codecs it sets up pass bytes
 * through, so the PCM a test makes comes out of the decoder as it went in. A video track (one with
 * a frame rate) is read as frames of FRAME_BYTES, each one codec buffer.
 */
@Implements(MediaExtractor.class)
public class ShadowPcmExtractor extends ShadowMediaExtractor {
    public static final int FRAME_BYTES = 8192;

    @Implementation
    protected long getSampleTime() {
        int track = ReflectionHelpers.getField(this, "selectedTrackIndex");
        if (track < 0 || position(track) >= sampleData(track).length) {
            return -1;
        }
        return position(track) / frameBytes(track) * 1000000L / rate(track);
    }

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        int track = ReflectionHelpers.getField(this, "selectedTrackIndex");
        long frame = timeUs * rate(track) / 1000000L;
        int[] positions = ReflectionHelpers.getField(this, "trackSampleReadPositions");
        positions[track] = (int) Math.min(sampleData(track).length, frame * frameBytes(track));
    }

    private int position(int track) {
        int[] positions = ReflectionHelpers.getField(this, "trackSampleReadPositions");
        return positions[track];
    }

    private byte[] sampleData(int track) {
        List<?> tracks = ReflectionHelpers.getField(this, "tracks");
        return ReflectionHelpers.getField(tracks.get(track), "sampleData");
    }

    private int frameBytes(int track) {
        MediaFormat format = getTrackFormat(track);
        return format.containsKey(MediaFormat.KEY_FRAME_RATE) ? FRAME_BYTES : 2 * format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
    }

    private int rate(int track) {
        MediaFormat format = getTrackFormat(track);
        return format.getInteger(format.containsKey(MediaFormat.KEY_FRAME_RATE) ? MediaFormat.KEY_FRAME_RATE : MediaFormat.KEY_SAMPLE_RATE);
    }

    /** AAC decoder and encoder that copy input to output, with room for 8 KB a buffer. */
    public static void passThroughAac() {
        ShadowMediaCodec.CodecConfig copy = new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in));
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, copy);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, copy);
    }

    /** A file (empty on disk) whose one AAC track holds pcm. */
    public static String addPcmFile(String name, int sampleRate, int channels, byte[] pcm) throws IOException {
        File file = File.createTempFile(name, ".m4a");
        file.deleteOnExit();
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
        format.setLong(MediaFormat.KEY_DURATION, pcm.length / (2L * channels) * 1000000L / sampleRate);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), format, pcm);
        return file.getPath();
    }

    /**
     * A clip (empty on disk) of frames AVC frames at fps over a mono AAC track holding pcm, with
     * its size and duration for MediaMetadataRetriever; video decoders copy frames through.
     */
    public static String addClip(String name, int width, int height, int fps, int frames, int sampleRate, byte[] pcm) throws IOException {
        String path = addPcmFile(name, sampleRate, 1, pcm);
        long durationUs = frames * 1000000L / fps;
        MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        video.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        video.setLong(MediaFormat.KEY_DURATION, durationUs);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), video, new byte[frames * FRAME_BYTES]);
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(FRAME_BYTES, FRAME_BYTES, (in, out) -> out.put(in)));
        MediaHost.addMetadata(path, width, height, durationUs / 1000);
        return path;
    }

    /** 16-bit PCM in the platform's order; every channel of frame i holds sample.applyAsInt(i). */
    public static byte[] pcm(int frames, int channels, IntUnaryOperator sample) {
        ByteBuffer buffer = ByteBuffer.allocate(frames * channels * 2).order(ByteOrder.nativeOrder());
        for (int i = 0; i < frames; i++) {
            for (int c = 0; c < channels; c++) {
                buffer.putShort((short) sample.applyAsInt(i));
            }
        }
        return buffer.array();
    }

    public static short[] samples(byte[] pcm) {
        short[] samples = new short[pcm.length / 2];
        ByteBuffer.wrap(pcm).order(ByteOrder.nativeOrder()).asShortBuffer().get(samples);
        return samples;
    }

    /**
     * Has every mono track take its output in real time, as a device plays it, and returns the
     * samples given to the tracks at sampleRate; read it while holding its lock.
     */
    public static List<Short> heardAt(int sampleRate) {
        List<Short> heard = new ArrayList<>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            if (format.getSampleRate() == sampleRate) {
                synchronized (heard) {
                    for (short sample : samples(data)) {
                        heard.add(sample);
                    }
                }
            }
            LockSupport.parkNanos(data.length / 2 * 1000000000L / format.getSampleRate());
        });
        return heard;
    }

    public static void assertEverySample(int expected, short[] samples) {
        for (short sample : samples) {
            assertEquals(expected, sample);
        }
    }

    /** Gives view's TextureView (its first child) a width x height surface, then runs the main looper. */
    public static void makeSurfaceAvailable(ViewGroup view, int width, int height) {
        TextureView display = (TextureView) view.getChildAt(0);
        display.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(1), width, height);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds; fails after 10 s. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        waitFor(done, () -> shadowOf(Looper.getMainLooper()).idle());
    }

    /** Runs step every 10 ms until done holds; fails after 10 s. */
    public static void waitFor(BooleanSupplier done, Runnable step) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            step.run();
            Thread.sleep(10);
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }
}

/*
 * Registers fake clips and reads back what was muxed, through Robolectric shadows of the
 * extractor, codec and muxer. addClip and addAudio register tracks and metadata under a file path.
 * The Extractor then serves those bytes as fixed-size samples with times and sync flags worked out
 * from the format. The Muxer records each written sample with its file path and track mime in
 * static collections that muxed, times, frameIndexes and data read. Those collections are guarded
 * by the MediaHost class lock, and nothing in this class clears them.
 */
package com.garbeto.media;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The file pipelines' host. Files are tracks cut into samples of KEY_MAX_INPUT_SIZE bytes: video
 * at KEY_FRAME_RATE with a sync frame every KEY_I_FRAME_INTERVAL frames, audio as 16-bit PCM.
 * Codecs copy their input (ShadowMediaCodec); a decoder that renders to a surface tells the
 * surface's SurfaceTexture of each frame, and encoders have no input surface, so the pipelines take
 * their byte-buffer path. The muxer writes the bytes (ShadowMediaMuxer) and keeps what it got.
 */
public class MediaHost {

    /** One muxed sample. */
    public static class Sample {
        /**
         * The path the muxer was created with.
         */
        public final String path;
        /**
         * The mime of the track the sample was written to, as given in its format.
         */
        public final String mime;
        /**
         * Presentation time in microseconds, as passed to writeSampleData.
         */
        public final long ptsUs;
        public final byte[] data;

        Sample(String path, String mime, long ptsUs, byte[] data) {
            this.path = path;
            this.mime = mime;
            this.ptsUs = ptsUs;
            this.data = data;
        }
    }

    /**
     * Muxer native handle to the path it writes; the static native hooks only receive the handle.
     */
    private static final Map<Long, String> muxerPaths = new HashMap<>();
    /**
     * Keyed by "handle/trackIndex", so track indexes of different muxers don't collide.
     */
    private static final Map<String, String> trackMimes = new HashMap<>();
    /**
     * Every sample written by any muxer, in write order.
     */
    private static final List<Sample> muxed = new ArrayList<>();

    /** The samples muxed into path's tracks whose mime starts with prefix, in order. */
    public static synchronized List<Sample> muxed(String path, String prefix) {
        // A linear filter over all samples, so write order is kept.
        List<Sample> result = new ArrayList<>();
        for (Sample sample : muxed) {
            if (sample.path.equals(path) && sample.mime.startsWith(prefix)) {
                result.add(sample);
            }
        }
        return result;
    }

    /**
     * Presentation times in microseconds, in the samples' order.
     */
    public static List<Long> times(List<Sample> samples) {
        List<Long> times = new ArrayList<>();
        for (Sample sample : samples) {
            times.add(sample.ptsUs);
        }
        return times;
    }

    /** The frame index each 4-byte sample holds, in order. */
    public static List<Integer> frameIndexes(List<Sample> samples) {
        List<Integer> indexes = new ArrayList<>();
        for (Sample sample : samples) {
            indexes.add(frameIndex(sample));
        }
        return indexes;
    }

    /** The samples' data, one after the other. */
    public static byte[] data(List<Sample> samples) {
        // Concatenated in list order, for comparing a whole track's bytes at once.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (Sample sample : samples) {
            data.write(sample.data, 0, sample.data.length);
        }
        return data.toByteArray();
    }

    /** size bytes of buffer from offset, leaving the buffer's position as it was. */
    public static byte[] bytes(ByteBuffer buffer, int offset, int size) {
        byte[] bytes = new byte[size];
        // The duplicate shares content but has its own position, so the caller's buffer is
        // untouched; offset counts from the buffer's start.
        ByteBuffer source = buffer.duplicate();
        source.position(offset);
        // Throws if fewer than size bytes follow offset.
        source.get(bytes);
        return bytes;
    }

    /**
     * An mp4 file (empty on disk) in dir: frames of 4-byte video samples holding their index, at fps
     * with a sync frame every gop frames, width x height, and when pcm is given a 44.1 kHz stereo AAC
     * track of it in 4096-byte samples. Its metadata gives the size and the video's duration.
     */
    public static String addClip(File dir, String name, int frames, int fps, int gop, int width, int height, byte[] pcm)
            throws IOException {
        File file = new File(dir, name);
        // The file only needs to exist; its content comes from the shadow registrations keyed by
        // its path.
        file.createNewFile();
        MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        video.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        video.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, gop);
        // Each video sample is one 4-byte int, so the extractor cuts the track every 4 bytes.
        video.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 4);
        // For example, 90 frames at 30 fps give 3,000,000 µs.
        long durationUs = frames * 1000000L / fps;
        video.setLong(MediaFormat.KEY_DURATION, durationUs);
        // Frame i holds the big-endian int i, which frameIndex reads back.
        ByteBuffer samples = ByteBuffer.allocate(frames * 4);
        for (int i = 0; i < frames; i++) {
            samples.putInt(i);
        }
        DataSource source = DataSource.toDataSource(file.getPath());
        ShadowMediaExtractor.addTrack(source, video, samples.array());
        if (pcm != null) {
            addAudioTrack(source, pcm);
        }
        // Metadata duration is in whole milliseconds: 100 frames at 30 fps are 3,333,333 µs,
        // recorded as 3333 ms.
        addMetadata(file.getPath(), width, height, durationUs / 1000);
        return file.getPath();
    }

    /** An audio file (empty on disk) in dir: a 44.1 kHz stereo AAC track of pcm in 4096-byte samples. */
    public static String addAudio(File dir, String name, byte[] pcm) throws IOException {
        File file = new File(dir, name);
        file.createNewFile();
        addAudioTrack(DataSource.toDataSource(file.getPath()), pcm);
        // pcm.length / 4 counts 16-bit stereo frames, so 176,400 bytes give 44,100 frames, or 1000
        // ms; width and height are recorded as 0.
        addMetadata(file.getPath(), 0, 0, pcm.length / 4 * 1000L / 44100);
        return file.getPath();
    }

    private static void addAudioTrack(DataSource source, byte[] pcm) {
        MediaFormat audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2);
        // Each 4096-byte sample holds 1024 stereo 16-bit frames.
        audio.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 4096);
        // The same frame count in microseconds: 176,400 bytes give 1,000,000 µs.
        audio.setLong(MediaFormat.KEY_DURATION, pcm.length / 4 * 1000000L / 44100);
        ShadowMediaExtractor.addTrack(source, audio, pcm);
    }

    public static void addMetadata(String path, int width, int height, long durationMs) {
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(width));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(height));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
    }

    /**
     * An AVC encoder in the codec list taking planar YUV 4:2:0, the layout of the buffer path, with
     * room for 64 KB frames.
     */
    public static void addAvcEncoder() {
        // 64 KB input and output buffers, and the codec copies each input buffer to its output
        // unchanged.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in)));
        // Listing it in the codec list lets lookups by type find it; it offers only planar YUV
        // 4:2:0, up to 1920 by 1920.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("host.avc.encoder")
                .setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1920))
                        .setIsEncoder(true)
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar})
                        .build())
                .build());
    }

    /** A 4-byte video sample's frame index. */
    public static int frameIndex(Sample sample) {
        // Reads the first 4 bytes big-endian, matching addClip's putInt.
        return ByteBuffer.wrap(sample.data).getInt();
    }

    @Implements(MediaExtractor.class)
    public static class Extractor extends ShadowMediaExtractor {

        @Implementation
        protected int readSampleData(ByteBuffer buffer, int offset) {
            // Read positions are byte offsets into the selected track's data, kept by the base
            // shadow.
            int track = track();
            byte[] data = data(track);
            // -1 signals no selected track or end of data.
            if (track < 0 || position(track) >= data.length) {
                return -1;
            }
            // The last sample may be shorter: 10 bytes in 4-byte samples read as 4, 4 and 2.
            int size = Math.min(sampleSize(track), data.length - position(track));
            buffer.position(offset);
            buffer.put(data, position(track), size);
            return size;
        }

        /** Selecting the selected track again changes nothing, as on a device. */
        @Implementation
        protected void selectTrack(int index) {
            if (track() != index) {
                super.selectTrack(index);
            }
        }

        @Implementation
        protected boolean advance() {
            int track = track();
            if (track < 0) {
                return false;
            }
            // The base shadow's private per-track array of byte offsets.
            int[] positions = ReflectionHelpers.getField(this, "trackSampleReadPositions");
            // Moves one sample on, stopping at the end; false comes back once the end is reached,
            // including when leaving the last sample.
            positions[track] = Math.min(data(track).length, positions[track] + sampleSize(track));
            return positions[track] < data(track).length;
        }

        @Implementation
        protected long getSampleTime() {
            int track = track();
            if (track < 0 || position(track) >= data(track).length) {
                return -1;
            }
            // Converts the byte offset to a sample index, then to µs: at 30 fps with 4-byte
            // samples, offset 40 is sample 10, and 10 × 33,333,333 ns / 1000 gives 333,333 µs.
            return position(track) / sampleSize(track) * sampleNs(track) / 1000;
        }

        @Implementation
        protected int getSampleFlags() {
            int track = track();
            if (track < 0) {
                return 0;
            }
            // Audio samples are always sync; a video sample is sync when its index is a multiple
            // of gop, so gop 30 makes frames 0, 30 and 60 sync.
            boolean sync = !isVideo(track) || position(track) / sampleSize(track) % gop(track) == 0;
            return sync ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
        }

        @Implementation
        protected void seekTo(long timeUs, int mode) {
            int track = track();
            // Time to sample index, truncating: 50,000 µs at 30 fps is sample 1.
            long sample = timeUs * 1000 / sampleNs(track);
            if (mode == MediaExtractor.SEEK_TO_PREVIOUS_SYNC) {
                // Rounds down to a multiple of gop: sample 47 with gop 30 becomes 30.
                sample -= sample % gop(track);
            } else if (mode == MediaExtractor.SEEK_TO_NEXT_SYNC) {
                // Rounds up to a multiple of gop: sample 31 with gop 30 becomes 60, and exact
                // multiples stay; any other mode keeps the exact sample.
                sample = (sample + gop(track) - 1) / gop(track) * gop(track);
            }
            int[] positions = ReflectionHelpers.getField(this, "trackSampleReadPositions");
            // Clamped, so a seek past the end leaves the track at end of data.
            positions[track] = (int) Math.min(data(track).length, sample * sampleSize(track));
        }

        private int track() {
            return ReflectionHelpers.getField(this, "selectedTrackIndex");
        }

        private int position(int track) {
            int[] positions = ReflectionHelpers.getField(this, "trackSampleReadPositions");
            return positions[track];
        }

        private byte[] data(int track) {
            List<?> tracks = ReflectionHelpers.getField(this, "tracks");
            // A negative track reads track 0, which lets readSampleData fetch data before its
            // track < 0 check without an index error.
            return ReflectionHelpers.getField(tracks.get(Math.max(track, 0)), "sampleData");
        }

        private boolean isVideo(int track) {
            return getTrackFormat(track).getString(MediaFormat.KEY_MIME).startsWith("video/");
        }

        private int sampleSize(int track) {
            return getTrackFormat(track).getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
        }

        private int gop(int track) {
            // Audio uses 1, so every audio sample is a sync point in flags and seeks.
            return isVideo(track) ? getTrackFormat(track).getInteger(MediaFormat.KEY_I_FRAME_INTERVAL) : 1;
        }

        /** A sample's length in nanoseconds. */
        private long sampleNs(int track) {
            MediaFormat format = getTrackFormat(track);
            if (isVideo(track)) {
                return 1000000000L / format.getInteger(MediaFormat.KEY_FRAME_RATE);
            }
            // Four bytes make one stereo 16-bit frame: 4096 bytes at 44,100 Hz are 1024 frames, or
            // 23,219,954 ns.
            return sampleSize(track) / 4 * 1000000000L / format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        }
    }

    @Implements(MediaCodec.class)
    public static class Codec extends ShadowMediaCodec {
        /**
         * The surface given at configure time, or null when output goes to buffers.
         */
        private Surface surface;

        @Override
        @Implementation(minSdk = 27)
        protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto,
                                        @ClassName("android.os.IHwBinder") Object descramblerBinder, int flags) {
            // This hook applies from SDK 27, so on older SDKs surface stays null and rendered
            // frames send no events.
            this.surface = surface;
            super.native_configure(keys, values, surface, crypto, descramblerBinder, flags);
        }

        @Implementation
        protected Surface createInputSurface() {
            // Encoders can then only be fed through their input buffers.
            throw new IllegalStateException("this encoder takes byte buffers only");
        }

        @Override
        @Implementation
        protected void releaseOutputBuffer(int index, boolean render) {
            // After the base release, a rendered frame raises the SurfaceTexture's frame-available
            // event through its private static postEventFromNative, as a decoder rendering to it
            // would.
            super.releaseOutputBuffer(index, render);
            // Releases with render false send no event.
            if (render && surface != null) {
                SurfaceTexture texture = ((ShadowSurface) Shadow.extract(surface)).getSurfaceTexture();
                ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                        ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
            }
        }
    }

    @Implements(MediaMuxer.class)
    public static class Muxer extends ShadowMediaMuxer {

        @Override
        @Implementation
        protected void __constructor__(String path, int format) throws IOException {
            super.__constructor__(path, format);
            // The real muxer's native handle is what the static native hooks receive, so mapping
            // it links their calls to this path.
            long nativeObject = ReflectionHelpers.getField(ReflectionHelpers.getField(this, "realMuxer"), "mNativeObject");
            // These maps are shared with the static hooks and muxed, which all lock
            // MediaHost.class.
            synchronized (MediaHost.class) {
                muxerPaths.put(nativeObject, path);
            }
        }

        @Implementation
        protected static int nativeAddTrack(long nativeObject, String[] keys, Object[] values) {
            // The base shadow picks the index; the mime among the format keys is then recorded
            // under handle/index.
            int index = ShadowMediaMuxer.nativeAddTrack(nativeObject, keys, values);
            synchronized (MediaHost.class) {
                for (int i = 0; i < keys.length; i++) {
                    if (MediaFormat.KEY_MIME.equals(keys[i])) {
                        trackMimes.put(nativeObject + "/" + index, (String) values[i]);
                    }
                }
            }
            return index;
        }

        @Implementation
        protected static void nativeWriteSampleData(long nativeObject, int trackIndex, ByteBuffer byteBuf,
                                                    int offset, int size, long presentationTimeUs, int flags) {
            synchronized (MediaHost.class) {
                // The bytes are copied without moving the buffer, so the base write below reads
                // the same range; an unknown handle or track gives a null path or mime.
                muxed.add(new Sample(muxerPaths.get(nativeObject), trackMimes.get(nativeObject + "/" + trackIndex),
                        presentationTimeUs, bytes(byteBuf, offset, size)));
            }
            ShadowMediaMuxer.nativeWriteSampleData(nativeObject, trackIndex, byteBuf, offset, size, presentationTimeUs, flags);
        }
    }
}

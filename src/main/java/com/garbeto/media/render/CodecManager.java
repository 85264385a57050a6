/*
 * Keeps a pool of started audio and video encoders, each wrapped in an entry that records the
 * configuration it was built from. The add methods create and start an encoder and pool the entry
 * only when an encoder exists afterwards; the remove methods find a matching entry, take it out of
 * the pool and hand it to the caller, who then owns that encoder. The pool lists are static and
 * every method that touches them is synchronized.
 */
package com.garbeto.media.render;

import android.annotation.TargetApi;
import android.view.Surface;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.garbeto.media.codec.CodecFactory;
import com.garbeto.media.codec.CodecWrapper;
import com.garbeto.media.configuration.AudioConfiguration;
import com.garbeto.media.configuration.VideoConfiguration;
import com.garbeto.media.utils.TimeStatLogger;

import java.io.IOException;
import java.util.Vector;

@TargetApi(18)
public class CodecManager {
    /**
     * Volatile so that the double-checked creation in getInstance publishes a fully constructed
     * object to other threads.
     */
    private static volatile CodecManager instance;
    private static Vector<VideoCodecEntry> videoEntries;
    private static Vector<AudioCodecEntry> audioEntries;

    /**
     * Replaces both static lists, so constructing another instance discards whatever the pool
     * held.
     */
    public CodecManager() {
        videoEntries = new Vector<>();
        audioEntries = new Vector<>();
    }

    public static CodecManager getInstance() {
        if (instance == null) {
            synchronized (CodecManager.class) {
                if (instance == null) {
                    instance = new CodecManager();
                }
            }
        }
        return instance;
    }

    /**
     * Any exception from creation, input-surface setup or start releases a partly built encoder
     * and leaves the pool unchanged; nothing is rethrown, so a caller only notices the failure
     * when a later removeVideoCodec returns null.
     */
    public synchronized void addVideoCodec(VideoConfiguration configuration) {
        VideoCodecEntry entry = new VideoCodecEntry(configuration);
        CodecWrapper encoder = null;
        try {
            encoder = CodecFactory.createVideoEncoder(configuration);
            TimeStatLogger.getInstance().logElapsedNamed(TimeStatLogger.TimingStage.CallStartRecord.getLabel(), "end create MediaCodec");
            entry.encoder = encoder;
            // The input surface is requested after the codec is configured and before start, the
            // order MediaCodec needs for surface input.
            entry.inputSurface = encoder.createInputSurface();
            TimeStatLogger.getInstance().logElapsedNamed(TimeStatLogger.TimingStage.CallStartRecord.getLabel(), "end create InputSurface");
            encoder.start();
            TimeStatLogger.getInstance().logElapsedNamed(TimeStatLogger.TimingStage.CallStartRecord.getLabel(), "end MediaCodec.start");
        } catch (Exception e) {
            if (encoder != null) {
                encoder.release();
                encoder = null;
            }
        }
        if (encoder != null) {
            videoEntries.add(entry);
        }
    }

    /**
     * Only IOException is caught here, and the entry is pooled whenever its encoder field was set.
     */
    public synchronized void addAudioCodec(AudioConfiguration configuration) {
        AudioCodecEntry entry = new AudioCodecEntry(configuration);
        try {
            entry.encoder = CodecFactory.createAudioEncoder(configuration);
            entry.encoder.start();
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
        }
        if (entry.encoder != null) {
            audioEntries.add(entry);
        }
    }

    /**
     * Scans every entry and keeps the last one whose five audio settings all match, so with
     * duplicates the most recently added match is removed and returned; null when nothing matches
     * or the configuration is null.
     */
    public synchronized AudioCodecEntry removeAudioCodec(AudioConfiguration configuration) {
        AudioCodecEntry entry = null;
        for (AudioCodecEntry e : audioEntries) {
            if (e.matches(configuration)) {
                entry = e;
            }
        }
        if (entry != null) {
            audioEntries.remove(entry);
        }
        return entry;
    }

    /**
     * Matches on width and height only, so two 1280x720 entries are interchangeable whatever else
     * differs; the last match in the list is taken, and null is returned when none matches.
     */
    public synchronized VideoCodecEntry removeVideoCodec(VideoConfiguration configuration) {
        VideoCodecEntry entry = null;
        for (VideoCodecEntry e : videoEntries) {
            if (e.width == configuration.width && e.height == configuration.height) {
                entry = e;
            }
        }
        if (entry != null) {
            videoEntries.remove(entry);
        }
        return entry;
    }

    public static class AudioCodecEntry {
        public int bitrate;
        public CodecWrapper encoder;
        public int encoding;
        public int channelCount;
        public int sampleRate;
        public int audioSource;

        public AudioCodecEntry(AudioConfiguration configuration) {
            this.bitrate = configuration.bps;
            this.channelCount = configuration.channel;
            this.encoding = configuration.encoding;
            this.audioSource = configuration.source;
            this.sampleRate = configuration.frequency;
        }

        public boolean matches(AudioConfiguration configuration) {
            if (configuration == null) {
                return false;
            }
            return this.sampleRate == configuration.frequency && this.audioSource == configuration.source && this.encoding == configuration.encoding && this.channelCount == configuration.channel && this.bitrate == configuration.bps;
        }
    }

    public static class VideoCodecEntry {
        public int width;
        public int height;
        public CodecWrapper encoder;
        public Surface inputSurface;

        /**
         * A null configuration leaves width and height at 0.
         */
        public VideoCodecEntry(VideoConfiguration configuration) {
            if (configuration != null) {
                this.width = configuration.width;
                this.height = configuration.height;
            }
        }
    }
}

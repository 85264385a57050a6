/*
 * Mixes effect tracks, an optional extra clip and the extractor's original audio into one encoded
 * audio stream on its own thread. Each track gets a decoder. A loop reads the same number of PCM
 * bytes from each track active at the current virtual timestamp, mixes them with equal weight and
 * feeds the result, or silence, to an AudioEncoder at that timestamp. The timestamp advances by
 * each chunk's duration. Once no decoder remains, the loop calls the listener's onFinished and
 * releases decoders and encoder. Encoded buffers reach the listener through onAudioEncode.
 */
package com.garbeto.media.soundeffect.compose;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import com.garbeto.media.configuration.AudioConfiguration;
import com.garbeto.media.encoder.AudioEncodeCallback;
import com.garbeto.media.encoder.AudioEncoder;
import com.garbeto.media.encoder.PcmBufferUtils;
import com.garbeto.media.shortvideo.codec.AudioComposeTypes;
import com.garbeto.media.shortvideo.codec.AudioSampleConverter;
import com.garbeto.media.shortvideo.effect.EffectItem;
import com.garbeto.media.utils.Logger;
import com.garbeto.media.utils.MediaUtil;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Vector;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class SoundEffectComposer implements AudioEncodeCallback, Runnable {

    private Thread thread;
    private Filter container;
    private EffectItem audioClip;
    private List<EffectTrack> tracks;

    private AudioConfiguration audioConfig = AudioConfiguration.createDefault();
    private AudioEncoder encoder;

    /**
     * Timestamp of the last encoded buffer handed on, used to keep output timestamps increasing.
     */
    private long lastPts;
    /**
     * Size in bytes of one encoder chunk, taken from the audio configuration; it caps every mixed
     * chunk and sizes the silence buffer.
     */
    private int bufferSize;
    byte[] silenceBuffer;
    private MediaExtractor extractor;

    private Vector<TrackEntry> entries = new Vector<>();
    private boolean running = true;
    private boolean paused = false;
    private final Object lock = new Object();
    /**
     * Microsecond position of the next chunk on the composed timeline; track start and end times
     * are in milliseconds and are multiplied by 1000 before comparison.
     */
    private long virtualPts = 0;
    private int sampleRate = 44100;
    private long durationUs;
    private MediaFormat format;
    private float speed = 1f;

    private int channelCount = 1;
    /**
     * Passed as the channel count to the encoder and decoders; the conversions below treat a frame
     * as 2 * bytesPerSample bytes.
     */
    private int bytesPerSample = 1;

    private String mimeType;
    AudioComposeTypes.AudioComposeListener callback;

    public SoundEffectComposer(MediaExtractor extractor) {
        this.extractor = extractor;
        // A null extractor keeps the 44100 Hz default and adds no original-audio track.
        if (this.extractor != null) {
            int audioTrackIndex = -1;
            try {
                audioTrackIndex = MediaUtil.getAndSelectAudioTrackIndex(this.extractor);
            } catch (Exception e) {
                Logger.error("SoundEffectDebug", Log.getStackTraceString(e));
            }
            // When no audio track is found, the fields keep their defaults, format stays null and
            // durationUs stays 0.
            if (audioTrackIndex == -1) {
                Logger.debug("SoundEffectDebug", "prepareAudioDecoder fail, no track");
                return;
            }
            format = this.extractor.getTrackFormat(audioTrackIndex);
            sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            mimeType = MediaUtil.getMimeTypeFor(format);
            durationUs = format.getLong(MediaFormat.KEY_DURATION);
        }
    }

    private long pcmBytesToUs(long bufferSize) {
        // Example at 44100 Hz, speed 1 and bytesPerSample 1: 4096 bytes are 2048 samples, and
        // 1000000 * 2048 / 44100 truncates to 46439 us.
        long result = (long) (1000000 * (bufferSize / (2 * bytesPerSample)) * speed / sampleRate);
        Log.d("SoundEffectDebug", "pcmBufferSizeToDurationUs result pts is " +result);
        return result;
    }

    private long usToPcmBytes(long us) {
        // Inverse of pcmBytesToUs: 10000 us at 44100 Hz and speed 1 gives 2 * 44100 * 10000 /
        // 1000000 = 882 bytes. A negative duration gives a negative size.
        long bufferSize =  (long) (2 * bytesPerSample * sampleRate * us / 1000000 / speed);
        Log.d("SoundEffectDebug", "ptsTopcmBufferSize result bufferSize is " + bufferSize);
        return bufferSize ;
    }

    @Override
    public void run() {
        // Uses the container and clip set beforehand; setContainer must have been called, since
        // compose reads its tracks.
        compose(container, audioClip);
    }

    public void start() {
        // compose blocks until mixing ends, so it runs on this dedicated thread.
        thread = new Thread(null, this, "codec thread");
        thread.start();
    }

    public void setContainer(Filter container) {
        this.container = container;
    }

    public void setAudioClip(EffectItem audioClip) {
        this.audioClip = audioClip;
    }

    public boolean compose(Filter container, EffectItem audioClip) {
        List<EffectTrack> tracks = container.getTracks();
        // The tracks are copied, so the mixing list is separate from the container's live list.
        Vector<EffectTrack> totals = new Vector<>();
        for (EffectTrack track : tracks) {
            totals.add(track);
        }
        if (audioClip != null) {
            // The extra clip becomes an ordinary track with the clip's start and end times.
            EffectTrack clip = new EffectTrack();
            clip.setName("file:/" + audioClip.path);
            clip.setStartTime(audioClip.startTime);
            clip.setEndTime(audioClip.endTime);
            totals.add(clip);
        }
        composeTracks(totals);
        return true;
    }

    public boolean composeTracks(Vector<EffectTrack> tracks) {
        this.tracks = tracks;
        prepareTracks(this.tracks);
        // Loops until mixNextChunk finds no decoder left; while paused, the thread waits on lock
        // before mixing again.
        while (running) {
            if (paused) {
                synchronized (lock) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
                    }
                }
            }
            mixNextChunk();
        }
        release();
        Log.d("SoundEffectDebug", "compose finish exit thread");
        return true;
    }

    private boolean mixNextChunk() {
        // Stays true only if no entry still has a decoder, and that ends composing.
        boolean shouldFeed = true;
        // Starts at one encoder chunk, so a mixed chunk never exceeds bufferSize.
        long minSize = bufferSize;
        int availableCount = 0;
        byte[] data = null;
        byte[] temp = null;
        // First pass: find which active tracks have decoded data, and the largest byte count all
        // of them can supply.
        for (TrackEntry entry : entries) {
            entry.ready = false;
            if (entry.decoder != null) {
                // Set before the 50 ms stop below, so the round in which the last decoder stops
                // still posts output; the next round ends the loop.
                shouldFeed = false;
            }
            // stop a track's decoder 50 ms before its end time
            if (virtualPts > (entry.endTime - 50) * 1000L && entry.decoder != null) {
                Log.d("SoundEffectDebug", "composeSoundEffect stopCodec: " + entry.name
                        + "virtualPts: " + virtualPts + " endTime :" + entry.endTime);
                entry.decoder.stop();
                entry.decoder = null;
            } else {
                Log.d("SoundEffectDebug", "composeSoundEffect remainingBytes effect: " + entry.name
                        + " startTime is " + entry.startTime + " virtualPts: " + virtualPts
                        + " endTime :" + entry.endTime);
                // Only entries whose [startTime, endTime] window contains virtualPts take part.
                if (entry.startTime * 1000L <= virtualPts && virtualPts <= entry.endTime * 1000L) {
                    if (entry.decoder != null) {
                        EffectAudioDecoder decoder = entry.decoder;
                        decoder.decode();
                        if (decoder.isReady() && decoder.getBuffer().remaining() > 0)  {
                            // Bytes left until the track's end, so the chunk does not run past it:
                            // 10000 us left at 44100 Hz allows 882 bytes.
                            long needBufferSize = usToPcmBytes(entry.endTime * 1000L - virtualPts);
                            Log.d("SoundEffectDebug", "composeSoundEffect needBufferSize effect is:" + entry.name
                                    + " endTime is " + entry.endTime + " virtualPts: " + virtualPts
                                    + " needBufferSize: " + needBufferSize);
                            long tempMinSize = Math.min(minSize, decoder.getBuffer().remaining());
                            Log.d("SoundEffectDebug", "composeSoundEffect tempMinSize for effect get from remainingBytes is :"
                                    + tempMinSize + " effect is "+entry.name);
                            minSize = Math.min(needBufferSize, tempMinSize);
                            Log.d("SoundEffectDebug", "composeSoundEffect minSize for effect : " + entry.name
                                    + " result is :" + minSize);
                            // Marks the entry so the second pass reads only from tracks that were
                            // counted in minSize.
                            entry.ready = true;
                            availableCount++;
                        }
                    }
                }
            }
        }
        float composePercent = 1.0f;
        Log.d("SoundEffectDebug", "composeSoundEffect set last minSize result is " + minSize
                + " availableCount " + availableCount);
        if (shouldFeed) {
            running = false;
            if (callback != null) {
                callback.onFinished(false);
            }
        } else {
            // several active tracks are mixed with equal weight
            if (availableCount > 1) {
                // Equals 1 / availableCount: three tracks give about 0.333, and a single track
                // keeps 1.0.
                composePercent = 100f / availableCount / 100f;
            }
            // A zero-byte chunk, as when a track sits exactly at its end, leaves data null, so
            // silence is posted instead.
            if (minSize < Integer.MAX_VALUE && minSize > 0) {
                data = null;
                // Second pass: read minSize bytes from each ready entry and fold them into data
                // one at a time.
                for (TrackEntry entry : entries) {
                    if (entry.startTime * 1000L <= virtualPts && virtualPts <= entry.endTime * 1000L) {
                        if (entry.decoder != null) {
                            Log.d("SoundEffectDebug", "ComposeDebug effect: " + entry.name
                                    + " startTime is " + entry.startTime + " virtualPts: " + virtualPts
                                    + " endTime :" + entry.endTime);
                            entry.decoder.decode();
                            if (entry.ready && entry.decoder.isReady() && entry.decoder.getBuffer().remaining() > 0) {
                                Log.d("SoundEffectDebug", "ComposeDebug effect is " + entry.name
                                        + " remaingBytes size is " + entry.decoder.getBuffer().remaining());
                                temp = entry.decoder.getBuffer().read((int) minSize);
                                Log.d("SoundEffectDebug", "ComposeDebug get temp.length :" + temp.length
                                        + " minSize : " + minSize);

                                if (data == null) {
                                    data = temp;
                                } else {
                                    data = AudioSampleConverter.mixBuffers(data, temp, data.length, temp.length, 1, composePercent);
                                    Log.d("SoundEffectDebug", "ComposeDebug composeAudio data.length :" + data.length
                                            + " temp.length : " + temp.length + " composePercent :" + composePercent);
                                }
                            }
                        }
                    }
                }
            }

            if (data != null) {
                Log.d("SoundEffectDebug", "ComposeDebug postDataToEncoder:"+ data.length + " minSize is " + minSize + " virtualPts: " + virtualPts);
                postToEncoder(data);
                // virtualPts is advanced only after posting, so each chunk is stamped with its
                // start time.
                virtualPts += pcmBytesToUs(data.length);
                Log.d("SoundEffectDebug", "ComposeDebug  push true data add pts: " + pcmBytesToUs(data.length)
                    + " now virtualPts is :" + virtualPts);
            } else {
                // Silence keeps the timeline moving when no track has data; a 4096-byte buffer at
                // 44100 Hz advances it by 46439 us.
                postToEncoder(silenceBuffer);
                virtualPts += pcmBytesToUs(silenceBuffer.length);
                Log.d("SoundEffectDebug", "ComposeDebug  push null data add pts: " + pcmBytesToUs(silenceBuffer.length)
                        + " now virtualPts is :" + virtualPts);
            }
        }
        return true;
    }

    private void postToEncoder(byte[] data) {
        Log.d("SoundEffectDebug", "postDataToEncoder data.length is" + data.length);
        encoder.encode(data, 0, data.length, virtualPts);
    }

    private void prepareTracks(List<EffectTrack> tracks) {
        // The encoder takes the PCM the decoders give: bytesPerSample channels at sampleRate.
        audioConfig.frequency = sampleRate;
        audioConfig.channel = bytesPerSample;
        // The buffer size depends on the frequency and channel set just above, so those
        // assignments come first.
        bufferSize = PcmBufferUtils.getBufferSize(audioConfig);
        silenceBuffer = new byte[bufferSize];
        createEncoder();
        for (EffectTrack track : tracks) {
            addTrack(track);
        }
        if (extractor != null) {
            addOriginalAudio(extractor);
        }
    }

    private EffectAudioDecoder addTrack(EffectTrack track) {
        EffectAudioDecoder decoder = new EffectAudioDecoder(track.getName());
        decoder.setChannelCount(bytesPerSample);
        decoder.setSampleRate(sampleRate);
        decoder.setOutputMode(1);
        // Track times stay in milliseconds; the decoder is started once its entry is registered.
        entries.add(new TrackEntry(track.getName(), track.getStartTime(), track.getEndTime(), decoder));
        decoder.start();
        return decoder;
    }

    private EffectAudioDecoder addOriginalAudio(MediaExtractor extractor) {
        EffectAudioDecoder decoder = new EffectAudioDecoder(extractor);
        decoder.setChannelCount(bytesPerSample);
        decoder.setSampleRate(sampleRate);
        decoder.setOutputMode(1);
        // The original audio spans 0 to its duration, converted from microseconds to milliseconds.
        entries.add(new TrackEntry("originAudio", 0, durationUs / 1000, decoder));
        decoder.start();
        return decoder;
    }

    public void setCallback(AudioComposeTypes.AudioComposeListener callback) {
        this.callback = callback;
    }

    /**
     * Mixing state for one track: its time window in milliseconds, its decoder (null once stopped)
     * and whether it was counted in the current round.
     */
    private class TrackEntry {
        public String name;
        public long startTime;
        public long endTime;
        public EffectAudioDecoder decoder;
        public boolean ready;
        public TrackEntry(String name, long start, long end, EffectAudioDecoder decoder) {
            this.name = name;
            this.startTime = start;
            this.endTime = end;
            this.decoder = decoder;
        }
    }

    public void release() {
        for (TrackEntry entry : entries) {
            if (entry.decoder != null) {
                entry.decoder.stop();
                entry.decoder = null;
            }
        }
        // The encoder stops after all decoders; this needs prepareTracks to have created it.
        encoder.stop();
    }

    private void createEncoder() {
        encoder = new AudioEncoder(audioConfig);
        encoder.setCallback(this);
        encoder.start();
    }

    @Override
    public void onAudioEncode(ByteBuffer bb, MediaCodec.BufferInfo bi) {
        if (callback != null) {
            // Keeps output timestamps increasing: with lastPts 46439 and an incoming 46000, the
            // buffer is restamped to 46449.
            if (bi.presentationTimeUs < lastPts) {
                bi.presentationTimeUs = lastPts + 10;
            }
            lastPts = bi.presentationTimeUs;
            callback.onBuffer(bb, bi);
            Logger.debug("SoundEffectDebug", "SoundCallback to transcoder pts is :" + bi.presentationTimeUs);
        }
    }

    @Override
    public void onAudioFormatChange(MediaFormat format) {
        Logger.debug("SoundEffectDebug", "SoundCallback compose encode onAudioFormatChange format:" + format);
        if (callback != null) {
            callback.onFormatChanged(format);
        }
    }
}

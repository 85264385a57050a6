/*
 * Plays a local audio file through a PCM player while reporting playback time as presentation
 * timestamps, and can at the same time re-encode the decoded audio into an ADTS-framed AAC file.
 * prepare() or check() builds the decoder, the optional encoder, a SoundTouch stage and the PCM
 * player; start(), pause(), resume(), seekTo() and stop() then drive a state machine of INIT,
 * PREPARE, PLAY and PAUSE. Decoded buffers arrive on decodeCallback, go to the encoder when
 * transcoding, and are fed as PCM to the player, through SoundTouch when speed, rate or pitch
 * differ from 1. Bytes fed while playing are counted in writtenBytes and playedUs under lock, and
 * the PTS getters subtract what the track has not yet played. Error and completion listeners run
 * through a handler on the creating thread's looper.
 */
package com.garbeto.media.shortvideo.audio;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.garbeto.media.codec.CodecFactory;
import com.garbeto.media.codec.CodecWrapper;
import com.garbeto.media.configuration.AudioConfiguration;
import com.garbeto.media.shortvideo.PtsProvider;
import com.garbeto.media.utils.Logger;
import com.garbeto.media.utils.MediaUtil;
import com.garbeto.media.utils.WeakHandler;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * <p>
 * Use this class to play local music and get the playback time as audio pts.
 * This class also can transcode the music to m4a file(without mp4 format).
 *
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class AudioSpeedPlayer implements PtsProvider {

    public static final String TAG = "AudioSpeedPlayer";
    /**
     * Result codes of check(); prepare() turns any non-zero code into an onError callback instead.
     */
    public static final int NO_ERROR = 0;
    public static final int ERROR_NO_PATH = 1;
    public static final int ERROR_FILE_NOT_EXIST = 2;
    public static final int ERROR_INIT_EXTRACTOR = 3;
    public static final int ERROR_INIT_CODEC = 4;

    /**
     * prepare() or check() move INIT to PREPARE, start() goes to PLAY, pause() and resume() toggle
     * PLAY and PAUSE, stop() returns to PREPARE and release() to INIT.
     */
    private enum PlayerState {
        INIT,
        PREPARE,
        PLAY,
        PAUSE
    }

    private PlayerState state = PlayerState.INIT;

    /**
     * Bound to the looper of the thread that constructs the player; error and completion callbacks
     * are posted there.
     */
    private WeakHandler handler = new WeakHandler(Looper.myLooper());

    private AudioSpeedDecoder decoder;
    private AudioPlayer pcmPlayer;
    private SoundTouch soundTouch;
    private AsyncAudioEncoder encoder;

    private OnPlayerErrorListener errorListener;
    private OnPlayerCompleteListener completeListener;
    private DecodeListener decodeListener;

    private String dataSource;
    private String aacPath;
    private boolean looping;
    /**
     * Read by openSource(), so it must be set before prepare() for an encoder to be built.
     */
    private boolean transcode;
    /**
     * True makes start() delete and recreate aacPath; false appends encoded frames to the existing
     * file.
     */
    private boolean recreateFile;
    private int sampleRate;
    private int channelCount;
    /**
     * feedPcm switches to the SoundTouch path as soon as any of speed, rate or pitch differs from
     * 1; speed also scales bytesToMicros.
     */
    private float speed = 1.0f;
    private float rate = 1.0f;
    private float pitch = 1.0f;
    private float volume = 1.0f;

    // time in microseconds
    private long durationUs;
    /**
     * Sum of bytesToMicros for every byte enqueued while in PLAY, reduced on pause by what the
     * track had not yet played and set to the target on seek.
     */
    private long playedUs;
    /**
     * Value of playedUs at the last start, pause or seek; the relative PTS getters report time
     * elapsed since it.
     */
    private long startOffsetUs;
    /**
     * Wall-clock anchor in microseconds taken on the first getPts() after start, pause or seek; -1
     * means not yet taken.
     */
    private long baseTimeUs = -1;
    /**
     * Track head position converted to microseconds at the last pause; stop() resets it to 0.
     */
    private long lastPlayedUs;

    /**
     * Largest chunk handed to the player in one enqueue, and the size of the buffer SoundTouch
     * output is drained into.
     */
    private int minBufferSize;
    /**
     * Reused 7-byte ADTS header written before each encoded AAC frame.
     */
    private byte[] adtsHeader = new byte[7];
    private byte[] decodeBuffer;
    private byte[] encodeBuffer;
    private byte[] pcmBuffer;

    /**
     * Bytes enqueued to the track since the last start, pause or resume; compared with the track
     * head to find audio still pending.
     */
    private volatile int writtenBytes = 0;
    private FileOutputStream fileOutputStream;
    private BufferedOutputStream bufferedOutputStream;

    /**
     * Set by pause(); the encoder idle callback then flushes the buffered file stream once and
     * clears it.
     */
    private boolean needFlush = false;

    /**
     * Guards playedUs, writtenBytes and startOffsetUs between the decoder thread in feedPcm and
     * the pause, seek and PTS methods.
     */
    private final Object lock = new Object();

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    /**
     * @param path set music file path.
     */
    public void setDataSource(String path) {
        dataSource = path;
    }

    /**
     * @param path target path used to save audio stream.
     */
    public void setAacTempPath(String path) {
        aacPath = path;
    }

    public String getAacPath() {
        return aacPath;
    }

    public void setTranscode(boolean openTranscode) {
        transcode = openTranscode;
    }

    public void setRecreateFile(boolean recreateFile) {
        this.recreateFile = recreateFile;
    }

    /**
     * Takes effect at once on a live player and is reapplied whenever initAudioTrack builds a new
     * one.
     */
    public void setVolume(float v) {
        volume = v;
        if (pcmPlayer != null) {
            pcmPlayer.setVolume(volume);
        }
    }

    /**
     * Unlike check(), returns nothing and reports failure by posting onError to the handler
     * thread.
     */
    public synchronized void prepare() {
        int error = openSource();
        if (error != NO_ERROR) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (errorListener != null) {
                        errorListener.onError();
                    }
                }
            });
        } else {
            state = PlayerState.PREPARE;
        }
    }

    /**
     * Synchronous variant of prepare() that returns one of the ERROR_ codes instead of calling the
     * listener.
     */
    public synchronized int check() {
        int error = openSource();
        if (error == NO_ERROR) {
            state = PlayerState.PREPARE;
        }
        return error;
    }

    public void setDecodeListener(DecodeListener decodeListener) {
        this.decodeListener = decodeListener;
    }

    /**
     * Builds the pipeline and returns an error code. It returns early when a decoder exists and an
     * encoder exists exactly when transcoding is requested; otherwise a fresh extractor is read
     * for sample rate, channel count and duration.
     */
    private int openSource() {
        if (TextUtils.isEmpty(dataSource)) {
            Logger.log(TAG, "Prepare fail, empty path");
            return ERROR_NO_PATH;
        }
        if (decoder != null && (transcode == (encoder != null))) {
            return NO_ERROR;
        }
        File source = new File(dataSource);
        if (!source.exists()) {
            Logger.log(TAG, "Prepare fail, error path");
            return ERROR_FILE_NOT_EXIST;
        }
        MediaExtractor extractor = null;
        int trackIndex = -1;
        try {
            extractor = MediaUtil.createExtractor(dataSource);
            trackIndex = MediaUtil.getAndSelectAudioTrackIndex(extractor);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            trackIndex = -1;
        }
        if (trackIndex == -1) {
            Logger.log(TAG, "Prepare fail, no track");
            if (extractor != null) {
                extractor.release();
            }
            return ERROR_INIT_EXTRACTOR;
        }
        // These values overwrite sampleRate and channelCount, which SoundTouch, the track and the
        // ADTS headers use; durationUs keeps its old value when the key is missing.
        MediaFormat mediaFormat = extractor.getTrackFormat(trackIndex);
        sampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        channelCount = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        if (mediaFormat.containsKey("durationUs")) {
            durationUs = mediaFormat.getLong("durationUs");
        }
        // The extractor is handed to a new decoder; when a decoder already exists it was needed
        // only for the format and is released.
        if (decoder == null) {
            // init decode MediaCodec
            CodecWrapper decodeCodec;
            try {
                decodeCodec = CodecFactory.createDecoderWithSurface(mediaFormat, null);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
                Logger.log(TAG, "Prepare fail, can not init decode MediaCodec");
                return ERROR_INIT_CODEC;
            }
            decoder = new AudioSpeedDecoder(extractor, decodeCodec);
            decoder.setLooping(looping);
            decoder.setListener(decodeCallback);
        } else {
            extractor.release();
        }
        // The encoder configuration follows the source sample rate and channel count, the same
        // values later written into each ADTS header.
        if (transcode) {
            // init encode MediaCodec
            AudioConfiguration config = MediaUtil.createAudioEncodeConfiguration(sampleRate, channelCount);
            MediaFormat encodeFormat = MediaUtil.getAudioEncodeFormat(config);
            CodecWrapper encodeCodec;
            try {
                encodeCodec = CodecFactory.createAudioEncoder(config);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
                Logger.log(TAG, "Prepare fail, can not init encode MediaCodec");
                return ERROR_INIT_CODEC;
            }
            encoder = new AsyncAudioEncoder(encodeCodec, encodeFormat);
            encoder.setEncodeListener(encodeCallback);
            // Runs when the encoder goes idle; paired with needFlush so buffered AAC reaches the
            // file once after each pause.
            encoder.setIdleListener(new AsyncAudioEncoder.IdleListener() {
                @Override
                public void onIdle() {
                    if (needFlush && bufferedOutputStream != null) {
                        needFlush = false;
                        try {
                            bufferedOutputStream.flush();
                        } catch (IOException e) {
                            ThrowableExtension.printStackTrace(e);
                        }
                    }
                }
            });
        }
        // SoundTouch and the track are rebuilt on every non-early return, picking up the format
        // just read.
        initSoundTouch();
        initAudioTrack();
        Logger.log(TAG, "Audio track min buffer: " + minBufferSize);
        return NO_ERROR;
    }

    /**
     * Builds a new SoundTouch from the current channel count, sample rate, speed and rate, then
     * applies pitch.
     */
    private void initSoundTouch() {
        // init SoundTouch
        soundTouch = new SoundTouch(2, channelCount, sampleRate, 2, speed, rate);
        soundTouch.setPitch(pitch);
    }

    /**
     * Replaces the PCM player, stopping and releasing an initialized old one first. Any channel
     * count other than 2 gets the mono mask.
     */
    private synchronized void initAudioTrack() {
        if (pcmPlayer != null && pcmPlayer.getState() != AudioTrack.STATE_UNINITIALIZED) {
            pcmPlayer.stopPlayback();
            pcmPlayer.release();
        }
        int channel = AudioFormat.CHANNEL_OUT_MONO;
        if (channelCount == 1) {
            channel = AudioFormat.CHANNEL_OUT_MONO;
        } else if (channelCount == 2) {
            channel = AudioFormat.CHANNEL_OUT_STEREO;
        }
        minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channel, AudioFormat.ENCODING_PCM_16BIT);
        // The fallback is 100 ms of 16-bit PCM: 44100 Hz stereo gives 44100*2*2*100/1000 = 17640
        // bytes.
        if (minBufferSize <= 0) {
            // not accurate.
            minBufferSize = sampleRate * channelCount * 2 * 100 / 1000;
        }
        // init and config pcm player.
        pcmPlayer = new AudioPlayer(AudioManager.STREAM_MUSIC, sampleRate, channel, AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
        pcmPlayer.setVolume(volume);
    }

    /**
     * On any failure both streams are null, which start() treats as an error. Without recreateFile
     * the stream appends to the existing file.
     */
    private void openOutputFile() {
        File aacFile = new File(aacPath);
        if (recreateFile && aacFile.exists()) {
            aacFile.delete();
        }
        try {
            if (recreateFile) {
                aacFile.createNewFile();
            }
            fileOutputStream = new FileOutputStream(aacFile, !recreateFile);
            bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            fileOutputStream = null;
            bufferedOutputStream = null;
        }
        // Restarts the encode callback's ordering check for the new output.
        lastEncodedUs = 0;
    }

    /**
     * Hands one decoded chunk to the player and counts time only while in PLAY. With effects on,
     * the whole chunk goes into SoundTouch and its output is drained in minBufferSize pieces until
     * none is ready; otherwise the chunk is split directly.
     */
    private void feedPcm(byte[] buffer) {
        int length = buffer.length;
        int offset = 0;

        if (rate != 1.0f || pitch != 1.0f || speed != 1.0f) {
            if (soundTouch != null) {
                soundTouch.putSamples(buffer);
            }
            if (pcmBuffer == null) {
                pcmBuffer = new byte[minBufferSize];
            }
            int count = 0;
            if (soundTouch != null) {
                count = soundTouch.receiveSamples(pcmBuffer);
            }
            while (count > 0) {
                if (pcmPlayer != null) {
                    pcmPlayer.enqueue(pcmBuffer, 0, count);
                    synchronized (lock) {
                        if (PlayerState.PLAY == state) {
                            writtenBytes += count;
                            playedUs += bytesToMicros(count);
                        }
                    }
                }
                count = soundTouch.receiveSamples(pcmBuffer);
            }
        } else {
            // Example: 10000 bytes with minBufferSize 4096 are enqueued as 4096, 4096 and 1808; an
            // empty buffer still makes one zero-length enqueue.
            do {
                int size = minBufferSize;
                if (length <= minBufferSize) {
                    size = length;
                }
                if (pcmPlayer != null) {
                    pcmPlayer.enqueue(buffer, offset, size);
                    synchronized (lock) {
                        if (PlayerState.PLAY == state) {
                            writtenBytes += size;
                            playedUs += bytesToMicros(size);
                        }
                    }
                }
                offset += size;
                length -= size;
            } while (length > 0);
        }
    }

    /**
     * Closes the output streams, stops the player and SoundTouch, and puts speed, rate and pitch
     * back to 1, so feedPcm takes the direct path until setSpeed changes speed. The state returns
     * to PREPARE so start() can run without a new prepare().
     */
    private synchronized void clearState() {
        Logger.log(TAG, "clear");
        if (bufferedOutputStream != null) {
            try {
                bufferedOutputStream.close();
            } catch (IOException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
        if (fileOutputStream != null) {
            try {
                fileOutputStream.close();
            } catch (IOException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
        if (pcmPlayer != null) {
            pcmPlayer.stopPlayback();
        }
        if (soundTouch != null) {
            soundTouch.stop();
        }
        speed = 1.0f;
        rate = 1.0f;
        pitch = 1.0f;
        lastPlayedUs = 0;
        state = PlayerState.PREPARE;
    }

    /**
     * Start the playback after prepare.
     */
    public synchronized void start() {
        // Ignored outside PREPARE, so a playing or paused player needs stop() first.
        if (state != PlayerState.PREPARE) {
            return;
        }
        Logger.log(TAG, "Start");
        // Playback and the encoder start only if the output stream was opened.
        if (transcode) {
            openOutputFile();
            if (bufferedOutputStream == null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (errorListener != null) {
                            errorListener.onError();
                        }
                    }
                });
                return;
            }
            encoder.start();
        }
        if (soundTouch != null) {
            soundTouch.start();
        }
        // Each start gets a fresh track; if it fails to initialize, the output stream is closed
        // and the state stays PREPARE.
        initAudioTrack();
        if (pcmPlayer.getState() == AudioTrack.STATE_UNINITIALIZED) {
            if (transcode) {
                try {
                    bufferedOutputStream.close();
                } catch (IOException e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
            return;
        }
        if (pcmPlayer != null) {
            pcmPlayer.play();
        }
        decoder.start();
        // Counters are zeroed before the state becomes PLAY, and feedPcm counts nothing until
        // then.
        playedUs = 0;
        startOffsetUs = 0;
        writtenBytes = 0;
        baseTimeUs = -1;
        state = PlayerState.PLAY;
    }

    /**
     * Pause the playback, resume playback by call resume()
     */
    public synchronized void pause() {
        if (state != PlayerState.PLAY) {
            return;
        }
        Logger.log(TAG, "Pause");
        decoder.pause();
        if (pcmPlayer != null) {
            pcmPlayer.pause();
            // lastPlayedUs comes from the head position in frames converted to bytes; playedUs
            // drops the pending, unheard part before flush discards it. Example at 44100 Hz stereo
            // and speed 1: writtenBytes 35280 with the head at 4410 frames leaves 35280-17640 =
            // 17640 bytes pending, so playedUs falls by 100000.
            synchronized (lock) {
                lastPlayedUs = bytesToMicros(pcmPlayer.getPlaybackPosition() * 2 * channelCount);
                playedUs = playedUs - getPendingUs();
                pcmPlayer.flush();
                writtenBytes = 0;
            }
        }
        // The next getPts() re-anchors to the wall clock, and relative time restarts from the
        // paused position.
        baseTimeUs = -1;
        startOffsetUs = playedUs;
        if (soundTouch != null) {
            soundTouch.flush();
        }
        state = PlayerState.PAUSE;
        needFlush = true;
    }

    /**
     * Resume the playback after called pause().
     */
    public synchronized void resume() {
        if (state != PlayerState.PAUSE) {
            return;
        }
        // Counting restarts from zero, matching the track flush done by pause().
        writtenBytes = 0;
        Logger.log(TAG, "Resume");
        // The track plays before the decoder goes on: after a seek it is stopped, and chunks
        // handed to a stopped track are dropped.
        if (pcmPlayer != null) {
            pcmPlayer.play();
        }
        decoder.resume();
        state = PlayerState.PLAY;
    }

    /**
     * Stop the playback, the next playback must call prepare() or start() to restart.
     */
    public synchronized void stop() {
        if (state != PlayerState.PLAY && state != PlayerState.PAUSE) {
            return;
        }
        Logger.log(TAG, "Stop");
        // The PCM player stops first: it clears its queue and drops what comes after, so a
        // decoder waiting to enqueue on a full queue can end. The decoder and encoder are stopped
        // before clearState() closes the streams the encode callback writes into.
        if (pcmPlayer != null) {
            pcmPlayer.stopPlayback();
        }
        decoder.stop();
        if (transcode) {
            encoder.stop(true);
        }
        clearState();
    }

    /**
     * Seek the playback position.
     *
     * @param time target playback position
     */
    public synchronized void seekTo(long time) {
        // time is in milliseconds and is multiplied by 1000 for the decoder; only PLAY or PAUSE
        // accept a seek.
        if (state != PlayerState.PLAY && state != PlayerState.PAUSE) {
            return;
        }
        boolean playing = false;
        if (state == PlayerState.PLAY) {
            // A playing player is paused first, with a 10 ms sleep after, and resumed at the end.
            pause();
            playing = true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
        baseTimeUs = -1;
        decoder.seekTo(time * 1000);
        // Example: seekTo(1500) sets playedUs and startOffsetUs to 1500000, so getCurrentTimeUs
        // starts from 1.5 s and getRelativePts from 0.
        synchronized (lock) {
            playedUs = time * 1000;
            startOffsetUs = playedUs;
        }
        // The track is stopped here and restarted by resume(), or by a later resume() when the
        // player was paused.
        if (pcmPlayer != null) {
            pcmPlayer.stopPlayback();
        }
        if (playing) {
            resume();
        }
    }

    /**
     * Also true while paused; false in INIT and PREPARE.
     */
    public boolean isPlaying() {
        return state == PlayerState.PLAY || state == PlayerState.PAUSE;
    }

    /**
     * Applies to the live SoundTouch at once and to any rebuilt one, and scales the time counted
     * per byte.
     */
    public void setSpeed(float speed) {
        this.speed = speed;
        if (soundTouch != null){
            soundTouch.setSpeed(this.speed);
        }
    }

    /**
     * @return audio source duration.
     */
    public long getDuration() {
        //time in ms
        return durationUs / 1000;
    }

    /**
     * Converts 16-bit PCM bytes to playback microseconds scaled by speed; the byte count is
     * divided into whole frames first. Example: 17640 bytes at 44100 Hz stereo are 4410 frames,
     * 100000 us at speed 1 and 200000 us at speed 2.
     */
    private long bytesToMicros(long size) {
        //time in us
        return (long) ((size / (2 * channelCount)) * 1000 * 1000L * speed /sampleRate);
    }

    /**
     * Bytes enqueued but not yet played: writtenBytes minus the head position in frames times two
     * bytes per channel.
     */
    private long getPendingUs() {
        long bytes = writtenBytes - pcmPlayer.getPlaybackPosition() * 2 * channelCount;
        return bytesToMicros(bytes);
    }

    /**
     * @return pts at last pause
     */
    public long getLastPlayedTimeMs() {
        //time in ms
        return lastPlayedUs / 1000;
    }

    /**
     * Wall-clock based pts: baseTimeUs is taken on the first call after start, pause or seek, and
     * audio time since startOffsetUs, less pending audio while the track plays, is added to it.
     * Example: base 5000000, 300000 counted and 100000 pending gives 5200000.
     */
    @Override
    public synchronized long getPts() {
        synchronized (lock) {
            if (baseTimeUs == -1) {
                baseTimeUs = System.nanoTime() / 1000;
            }
            long backTime = playedUs - startOffsetUs;
            if (pcmPlayer != null && pcmPlayer.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                long pendingUs = getPendingUs();
                if (pendingUs > 0) {
                    backTime -= pendingUs;
                }
            }
            return backTime + baseTimeUs;
        }
    }

    /**
     * @return relative pts
     */
    public synchronized long getRelativePts() {
        synchronized (lock) {
            // Same as getPts() without the wall-clock anchor, so it starts from 0 after each
            // start, pause or seek.
            long backTime = playedUs - startOffsetUs;
            if (pcmPlayer != null && pcmPlayer.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                long pendingUs = getPendingUs();
                if (pendingUs > 0) {
                    backTime -= pendingUs;
                }
            }
            return backTime;
        }
    }

    /**
     * @return current position
     */
    public synchronized long getCurrentTimeUs() {
        // Absolute position: playedUs less pending audio, not measured from startOffsetUs.
        long position = playedUs;
        if (pcmPlayer != null && pcmPlayer.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            long pendingUs = getPendingUs();
            position -= pendingUs;
        }
        return position;
    }

    /**
     * Called on the decoder's thread for each decoded buffer, format change and end of decoding.
     */
    private DecodeListener decodeCallback = new DecodeListener() {
        @Override
        public void onAudioDecode(ByteBuffer bb, MediaCodec.BufferInfo bi) {
            ((Buffer) bb).position(bi.offset);
            ((Buffer) bb).limit(bi.offset + bi.size);
            // The valid bytes from offset to offset+size are copied into a reused array,
            // reallocated when the size changes.
            if (decodeBuffer == null || decodeBuffer.length != bi.size) {
                decodeBuffer = new byte[bi.size];
            }
            bb.get(decodeBuffer);
            if (transcode) {
                // While looping, the end-of-stream flag is cleared on a copy of the info so the
                // encoder keeps running across loops.
                if (looping && (bi.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    MediaCodec.BufferInfo tmpInfo = new MediaCodec.BufferInfo();
                    tmpInfo.set(bi.offset, bi.size, bi.presentationTimeUs, 0);
                    encoder.queueInput(bb, tmpInfo);
                } else {
                    encoder.queueInput(bb, bi);
                }
            }
            // The player gets the PCM even when transcoding, then the same buffer goes to the
            // outside listener.
            feedPcm(decodeBuffer);

            if (decodeListener != null) {
                decodeListener.onAudioDecode(bb, bi);
            }
        }

        @Override
        public void onDecodeFinished(boolean interrupted) {
            // The encoder is stopped from the decoder thread, pause and completion run on the
            // handler thread, and the outside listener is called directly; after completion the
            // player is left in PAUSE.
            if (transcode) {
                encoder.stop(interrupted);
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    pause();
                    if (completeListener != null) {
                        completeListener.onComplete();
                    }
                }
            });
            if (decodeListener != null) {
                decodeListener.onDecodeFinished(interrupted);
            }
        }

        @Override
        public void onAudioFormatChanged(MediaFormat mediaFormat) {
            // Rebuilds and starts the track for the new format, then replaces SoundTouch and
            // reapplies speed so later feedPcm calls use the new sample rate and channel count.
            sampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            channelCount = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            initAudioTrack();
            if (pcmPlayer != null) {
                pcmPlayer.play();
            }
            if (soundTouch != null) {
                soundTouch.flush();
                soundTouch.stop();
            }
            initSoundTouch();
            if (soundTouch != null) {
                soundTouch.start();
                soundTouch.setSpeed(speed);
            }
            if (decodeListener != null) {
                decodeListener.onAudioFormatChanged(mediaFormat);
            }
        }
    };

    /**
     * pts of the last AAC frame written to the file; reset to 0 when the output is opened.
     */
    private long lastEncodedUs;

    private EncodeListener encodeCallback = new EncodeListener() {
        @Override
        public void onAudioFormatChange(MediaFormat mediaFormat) {

        }

        @Override
        public void onEncodeFinished(boolean interrupted) {

        }

        // Writes each encoded frame as an ADTS header plus payload. The frame's pts plus
        // decoder.getLoopedDuration() is compared with lastEncodedUs, which stores the raw pts. A
        // failed write is logged, that frame is lost and later frames are still written.
        @Override
        public void onAudioEncode(ByteBuffer bb, MediaCodec.BufferInfo bi) {
            // skip empty buffers and output older than what was already written
            if (bi.size == 0 ||
                    bi.presentationTimeUs + decoder.getLoopedDuration() < lastEncodedUs) {
                return;
            }
            ((Buffer) bb).position(bi.offset);
            ((Buffer) bb).limit(bi.offset + bi.size);
            if (encodeBuffer == null || encodeBuffer.length != bi.size) {
                encodeBuffer = new byte[bi.size];
            }
            bb.get(encodeBuffer);
            // The header is built from sample rate, channel count and payload size.
            MediaUtil.generateAdts(adtsHeader, sampleRate, channelCount, bi.size);
            try {
                bufferedOutputStream.write(adtsHeader, 0, adtsHeader.length);
                bufferedOutputStream.write(encodeBuffer, 0, encodeBuffer.length);
            } catch (IOException e) {
                ThrowableExtension.printStackTrace(e);
            }
            lastEncodedUs = bi.presentationTimeUs;
        }
    };

    public interface OnPlayerErrorListener {

        /**
         * Call when the music source can not be prepared.
         */
        void onError();
    }

    /**
     * @param l call when the music source can not be prepared
     */
    public void setOnErrorListener(OnPlayerErrorListener l) {
        this.errorListener = l;
    }

    public interface OnPlayerCompleteListener {

        /**
         * Call when the music is playback over if playback not set looping.
         */
        void onComplete();
    }

    /**
     * @param l call when the playback is complete
     */
    public void setOnCompleteListener(OnPlayerCompleteListener l) {
        this.completeListener = l;
    }

    /**
     * stop() acts only in PLAY or PAUSE; the track is released either way and the state returns to
     * INIT, so prepare() is needed again.
     */
    public synchronized void release() {
        stop();
        if (pcmPlayer != null) {
            pcmPlayer.release();
        }
        durationUs = 0;
        playedUs = 0;
        state = PlayerState.INIT;
        Logger.log(TAG, "Release");
    }
}

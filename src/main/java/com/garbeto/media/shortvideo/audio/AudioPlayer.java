package com.garbeto.media.shortvideo.audio;

import android.media.AudioTrack;
import android.os.Build;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Plays byte chunks through an AudioTrack from its own writer thread. The thread starts in the
 * constructor.
 */
public class AudioPlayer implements Runnable {
    private BlockingQueue<byte[]> queue;
    private Thread playThread;
    private AudioTrack track;

    private int streamType;
    private int sampleRate;
    private int channelConfig;
    private int audioFormat;
    private int bufferSize;
    private int mode;

    private boolean paused = false;
    private boolean running = true;

    private final Object lock = new Object();

    public AudioPlayer(int streamType, int sampleRate, int channelConfig, int audioFormat, int bufferSize, int mode) {
        this.streamType = streamType;
        this.sampleRate = sampleRate;
        this.channelConfig = channelConfig;
        this.audioFormat = audioFormat;
        this.bufferSize = bufferSize;
        this.mode = mode;

        createTrack();
    }

    private void createTrack() {
        track = new AudioTrack(streamType, sampleRate, channelConfig, audioFormat, bufferSize, mode);
        // Holds at most 20 chunks. enqueue blocks while the queue is full.
        queue = new LinkedBlockingQueue<>(20);
        playThread = new Thread(this);
        playThread.start();
    }

    public int getState() {
        return track.getState();
    }

    public void setVolume(float volume){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            track.setVolume(volume);
        } else {
            track.setStereoVolume(volume, volume);
        }
    }

    public int getPlayState() {
        return track.getPlayState();
    }

    public void pause() {
        paused = true;
        track.pause();
    }

    public void flush() {
        track.flush();
    }

    public int getPlaybackPosition() {
        return track.getPlaybackHeadPosition();
    }

    public void enqueue(byte[] data, int offset, int length) {
        // A stopped track plays nothing queued before play(), which clears the queue, so the chunk
        // is dropped rather than waiting for room: a decoder still feeding after stopPlayback ends.
        if (track.getPlayState() == AudioTrack.PLAYSTATE_STOPPED) {
            return;
        }
        // Copies the range, so the caller may reuse data once this returns.
        byte[] tmp = new byte[length];
        System.arraycopy(data, offset, tmp, 0, length);
        try {
            queue.put(tmp);
        } catch (InterruptedException e) {
            ThrowableExtension.printStackTrace(e);
        }
        notifyWriter();
    }

    public void play() {
        // Drain when starting.
        if (!paused) {
            queue.clear();
        } else {
            // Resuming from pause keeps the queued chunks and wakes the writer.
            notifyWriter();
        }
        paused = false;
        track.play();
        notifyWriter();
    }

    public void stopPlayback() {
        // The track stops before the queue is cleared: the writer takes nothing while the track is
        // not playing, so chunks put in between would fill the queue and block the producer.
        track.stop();
        queue.clear();
        paused = false;
    }

    /**
     * Ends the writer loop and waits for the thread to exit. The player can't be used afterwards.
     */
    public synchronized void release() {
        try {
            running = false;
            notifyWriter();
            playThread.join();
            playThread = null;
        } catch (InterruptedException e) {
            ThrowableExtension.printStackTrace(e);
        }
        track.release();
    }

    private void notifyWriter() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    @Override
    public void run() {
        while (running) {
            try {
                byte[] audio = track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING ? queue.poll() : null;
                // Takes and writes chunks only while the track is playing. Otherwise the thread waits
                // until enqueue, play or release wakes it; the play state, queue and running are
                // checked again under the lock, so a wake-up sent since poll is not missed.
                if (audio != null) {
                    track.write(audio, 0, audio.length);
                } else {
                    synchronized (lock) {
                        if (running && (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING || queue.isEmpty())) {
                            lock.wait();
                        }
                    }
                }
            } catch (InterruptedException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }
}

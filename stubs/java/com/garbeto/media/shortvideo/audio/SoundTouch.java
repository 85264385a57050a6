/*
 * Stand-in for the JNI wrapper of the SoundTouch time-stretch library, a native library that no
 * registry serves for Java. It does the same work in Java on interleaved 16-bit PCM: the rate
 * (speed) is changed by resampling, the tempo by overlap-adding short sequences of the input, and
 * the pitch by both (resampled by pitch, stretched by 1 / pitch). The output holds
 * input / (rate * tempo) frames.
 */
package com.garbeto.media.shortvideo.audio;

public class SoundTouch {
    private static final int SEQUENCE_MS = 40;
    private static final int OVERLAP_MS = 8;

    private final int channels;
    private final int sequence;
    private final int overlap;
    private float rate;
    private float tempo = 1.0f;
    private float pitch;

    private final Samples input;
    private final Samples stretched;
    private final Samples output;
    private short[] tail;
    private double skipFraction;
    private double ratePosition;

    /**
     * @param track          the native instance slot; unused here
     * @param bytesPerSample 2: only 16-bit PCM is handled
     * @param speed          the rate, as setSpeed sets it
     * @param pitch          the pitch factor, 1 for unchanged
     */
    public SoundTouch(int track, int channels, int sampleRate, int bytesPerSample, float speed, float pitch) {
        this.channels = channels;
        this.rate = speed;
        this.pitch = pitch;
        sequence = sampleRate * SEQUENCE_MS / 1000;
        overlap = sampleRate * OVERLAP_MS / 1000;
        input = new Samples(channels);
        stretched = new Samples(channels);
        output = new Samples(channels);
    }

    public void setTempo(float tempo) {
        this.tempo = tempo;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    public void setRate(float rate) {
        this.rate = rate;
    }

    public void setSpeed(float speed) {
        setRate(speed);
    }

    public void putSamples(byte[] data) {
        input.putBytes(data);
        float tempoFactor = tempo / pitch;
        if (tempoFactor == 1.0f) {
            stretched.putAll(input);
            tail = null;
        } else {
            stretch(tempoFactor);
        }
        float rateFactor = rate * pitch;
        if (rateFactor == 1.0f) {
            output.putAll(stretched);
            ratePosition = 0;
        } else {
            resample(rateFactor);
        }
    }

    public void putBytes(byte[] data) {
        putSamples(data);
    }

    /**
     * Moves up to buffer.length bytes (whole frames) of output into buffer; 0 when more input is
     * needed.
     */
    public int receiveSamples(byte[] buffer) {
        return output.takeBytes(buffer);
    }

    public int receiveBytes(byte[] buffer) {
        return receiveSamples(buffer);
    }

    /**
     * Drops everything buffered. Callers flush together with their AudioTrack, so nothing
     * buffered is played after a pause or a seek.
     */
    public void clear() {
        input.clear();
        stretched.clear();
        output.clear();
        tail = null;
        skipFraction = 0;
        ratePosition = 0;
    }

    public void flush() {
        clear();
    }

    public void init() {
        clear();
    }

    public void start() {
        clear();
    }

    public void stop() {
        clear();
    }

    public void release() {
        clear();
    }

    /**
     * Each pass writes sequence - overlap frames: the overlap cross-faded from the previous
     * sequence's tail into this one's head, then the middle. It consumes tempo times as many input
     * frames.
     */
    private void stretch(float factor) {
        double skip = factor * (sequence - overlap);
        while (input.frames() >= Math.max(sequence, (int) Math.ceil(skipFraction + skip))) {
            for (int i = 0; i < overlap; i++) {
                for (int c = 0; c < channels; c++) {
                    int head = input.get(i, c);
                    stretched.put(tail == null ? head : (tail[i * channels + c] * (overlap - i) + head * i) / overlap);
                }
            }
            for (int i = overlap; i < sequence - overlap; i++) {
                for (int c = 0; c < channels; c++) {
                    stretched.put(input.get(i, c));
                }
            }
            tail = new short[overlap * channels];
            for (int i = 0; i < overlap; i++) {
                for (int c = 0; c < channels; c++) {
                    tail[i * channels + c] = (short) input.get(sequence - overlap + i, c);
                }
            }
            skipFraction += skip;
            int consumed = (int) skipFraction;
            skipFraction -= consumed;
            input.remove(consumed);
        }
    }

    /**
     * Linear interpolation, advancing factor input frames per output frame.
     */
    private void resample(float factor) {
        while (ratePosition + 1 < stretched.frames()) {
            int index = (int) ratePosition;
            float fraction = (float) (ratePosition - index);
            for (int c = 0; c < channels; c++) {
                int first = stretched.get(index, c);
                output.put(Math.round(first + (stretched.get(index + 1, c) - first) * fraction));
            }
            ratePosition += factor;
        }
        int consumed = Math.min((int) ratePosition, stretched.frames());
        stretched.remove(consumed);
        ratePosition -= consumed;
    }

    /**
     * A queue of interleaved samples.
     */
    private static class Samples {
        private final int channels;
        private short[] data = new short[4096];
        private int start;
        private int end;

        Samples(int channels) {
            this.channels = channels;
        }

        int frames() {
            return (end - start) / channels;
        }

        int get(int frame, int channel) {
            return data[start + frame * channels + channel];
        }

        void put(int sample) {
            if (end == data.length) {
                short[] grown = data;
                if (end - start > data.length / 2) {
                    grown = new short[data.length * 2];
                }
                System.arraycopy(data, start, grown, 0, end - start);
                data = grown;
                end -= start;
                start = 0;
            }
            data[end++] = (short) sample;
        }

        void putAll(Samples source) {
            for (int i = source.start; i < source.end; i++) {
                put(source.data[i]);
            }
            source.clear();
        }

        void putBytes(byte[] bytes) {
            for (int i = 0; i + 1 < bytes.length; i += 2) {
                put((bytes[i] & 0xff) | (bytes[i + 1] << 8));
            }
        }

        int takeBytes(byte[] buffer) {
            int count = Math.min(frames(), buffer.length / (2 * channels)) * channels;
            for (int i = 0; i < count; i++) {
                short sample = data[start + i];
                buffer[2 * i] = (byte) sample;
                buffer[2 * i + 1] = (byte) (sample >> 8);
            }
            start += count;
            return count * 2;
        }

        void remove(int frames) {
            start = Math.min(end, start + frames * channels);
        }

        void clear() {
            start = 0;
            end = 0;
        }
    }
}

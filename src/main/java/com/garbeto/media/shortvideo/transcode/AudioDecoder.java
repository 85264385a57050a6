package com.garbeto.media.shortvideo.transcode;

import android.annotation.TargetApi;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;

import com.garbeto.media.shortvideo.codec.transcode.AudioTranscoder;

import java.util.List;

/**
 * The source audio of a transcode over its kept segments, re-encoded to AAC for the muxer.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class AudioDecoder extends AudioTranscoder {

    public interface Listener extends AudioTranscoder.Listener {
    }

    public AudioDecoder(MediaExtractor extractor, MediaFormat format) {
        super(extractor, format);
    }

    /**
     * The audio runs from the first segment's start to the last one's end.
     */
    public void setSegments(List<Segment> segments) {
        setRange(segments.get(0).startTime, segments.get(segments.size() - 1).endTime);
    }

    /**
     * The source track's level: Mp4Transcoder's speed is the volume its music path mixes the track at.
     */
    public void setSpeed(float speed) {
        setVolume(speed);
    }

    public void setMp3(boolean mp3) {
        setMpegSource(mp3);
    }
}

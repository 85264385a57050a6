/*
 * Playback contract for a media player. A source, a surface and optional background music are set,
 * prepare builds the pipeline, and start, pause, stop and release move it through its lifecycle.
 * Seeking, trim and clip ranges, filters, effects, volume and speed act as settings, and listeners
 * report progress and completion.
 */
package com.garbeto.media.shortvideo.decoder;

import android.content.Context;
import android.view.Surface;

import com.garbeto.media.constant.FilterType;
import com.garbeto.media.facade.processor.EmptyMarker;
import com.garbeto.media.facade.processor.SpeedSegment;
import com.garbeto.media.facade.processor.TimeRemapper;
import com.garbeto.media.facade.record.RecordConfig;
import com.garbeto.media.shortvideo.effect.EffectConfig2;

/**
 * 播放接口
 *
 */

public interface Player {
    /**
     * NormalPlayer returns its microsecond clock in whole milliseconds.
     */
    long getPosition();

    void setVolume(float volume);

    void setSurfaceSize(int width, int height);

    void seekTo(long time);

    void setFilter(Context context, FilterType filterType);

    void setSurface(Surface surface);

    void setClipRange(SpeedSegment clipRange);

    void setTrimRange(TimeRemapper trimRange);

    void setRecordConfig(RecordConfig config);

    void setEffectConfig(EffectConfig2 config);

    void setProgressListener(ProgressListener listener);

    void setCompletionListener(MagicReversePlayer.CompletionListener listener);

    void setCallback(FrameFilter callback);

    void setSourcePath(String sourcePath);

    void setBgMusic(String bgMusicPath, long bgMusicStartUs, long bgMusicEndUs);

    /**
     * Prepares the decoders, renderers and audio output for the current source.
     */
    void prepare();

    void setTransition(EmptyMarker transition);

    void setBgMusicVolume(float bgMusicVolume);

    void setSpeed(float speed);

    void start();

    void pause();

    void stop();

    void release();

    TimeRemapper getTrimRange();

    SpeedSegment getClipRange();

    EffectConfig2 getFilterChain();

    /**
     * NormalPlayer reports position over the video duration, so 0.25 at 2.5 s of a 10 s video.
     */
    interface ProgressListener {
        void onProgress(double progress);
    }
}

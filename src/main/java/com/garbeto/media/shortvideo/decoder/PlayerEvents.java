/*
 * Groups a playback state enum with single-method listener interfaces for start, pause, finish,
 * player change, prepare, error, completion, stop and seek completion.
 */
package com.garbeto.media.shortvideo.decoder;

/**
 * 视频事件接口
 */

public interface PlayerEvents {

    public enum State {
        INIT, PREPARE, PLAY, PAUSE, RESUME, FINISH
    }

    public interface OnStartListener {
        public void onStart();
    }

    public interface OnPauseListener {
        public void onPause();
    }

    public interface OnFinishListener {
        public void onFinish();
    }

    public interface OnPlayerChangeListener {
        public void onPlayerChange(PlayerEvents playerState);
    }

    public interface OnPrepareListener {
        public void onPrepare();
    }

    public interface OnErrorListener {
        /**
         * GopVideoDecoder posts this on the main thread with code 2 when its decoder cannot be
         * created.
         */
        public void onError(int errorCode);
    }

    public interface OnCompleteListener {
        public void onComplete();
    }

    public interface OnStopListener {
        public void onStop();
    }

    public interface OnSeekCompleteListener {
        public void onSeekComplete();
    }
}

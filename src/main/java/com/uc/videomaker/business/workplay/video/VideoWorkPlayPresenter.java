/*
 * Presenter for video works that keeps playback in step with the activity lifecycle and with the
 * delete dialog. It mirrors the view's play state in playState, which the view updates through the
 * PlaybackListener callbacks whenever it starts, resumes, pauses or stops. On resume it either
 * starts playback after a delay or resumes a paused video. On pause and destroy it pauses or stops
 * the video.
 */
package com.uc.videomaker.business.workplay.video;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.uc.videomaker.business.workplay.WorkPlayPresenter;
import com.uc.videomaker.common.dialog.DialogConfig;
import com.uc.videomaker.utils.thread.executor.DelayedExecutor;

public class VideoWorkPlayPresenter extends WorkPlayPresenter implements VideoWorkPlayView.PlaybackListener {

    private static final int STATE_STOPPED = 0;
    private static final int STATE_PAUSED = 1;
    private static final int STATE_PLAYING = 2;

    private VideoWorkPlayView videoView;
    /**
     * Starts as stopped, so the first onResume takes the delayed-start branch.
     */
    private int playState = STATE_STOPPED;

    public VideoWorkPlayPresenter(Context context, int width, int height, String filePath) {
        super(context, width, height, filePath);
        videoView = new VideoWorkPlayView(context, width, height, filePath, this);
    }

    @Override
    public void onViewReady() {
        super.onViewReady();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (playState == STATE_STOPPED) {
            // The first start is not run at once but handed to DelayedExecutor with a delay value
            // of 100. The runnable also sets playState itself.
            DelayedExecutor.schedule(2, new Runnable() {
                @Override
                public void run() {
                    videoView.startPlayback();
                    playState = STATE_PLAYING;
                }
            }, 100L);
        } else if (playState == STATE_PAUSED) {
            // Coming back from a pause, the video resumes at the saved position. If the play icon
            // is visible, the user had paused it, so it is paused again and stays paused.
            videoView.resumePlayback();
            if (videoView.isPlayIconVisible()) {
                videoView.pausePlayback();
            }
        }
    }

    @Override
    public void onPause() {
        if (playState == STATE_PLAYING) {
            // Only a playing video is paused here. The pausePlayback callback then sets playState
            // to paused, so the next onResume resumes it.
            videoView.pausePlayback();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Stops the VideoView, sets savedPosition to -1 and marks the state stopped before the
        // activity is torn down.
        videoView.stopPlayback();
        super.onDestroy();
    }

    @Override
    public View getView() {
        return videoView;
    }

    @Override
    public void onPlaybackStarted() {
        playState = STATE_PLAYING;
    }

    @Override
    public void onPlaybackResumed() {
        playState = STATE_PLAYING;
    }

    @Override
    public void onPlaybackPaused() {
        playState = STATE_PAUSED;
    }

    @Override
    public void onPlaybackStopped() {
        playState = STATE_STOPPED;
    }

    @Override
    protected int getWorkType() {
        return 1;
    }

    @Override
    protected DialogConfig createDeleteDialog(final Dialog dialog) {
        // The cancel listener covers the back key and touches outside the dialog, which skip the
        // Cancel button's handler. It resumes playback unless the user had paused it.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (!videoView.isPlayIconVisible()) {
                    videoView.resumePlayback();
                }
            }
        });
        return new DialogConfig.Builder()
        .setBgImageShown(false)
        .setTitleShown(false)
        .setContentShown(true)
        .setContent("Are you sure to stop edit and exit?")
        .setYesButtonShown(true)
        .setYesButtonText("OK")
        .setYesClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                workItem.deleteFileAsync();
                ((Activity)context).finish();
            }
        })
        .setNoButtonShown(true)
        .setNoButtonText("Cancel")
        .setNoClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Cancel resumes playback, unless the user had paused it, because showing the dialog paused it.
                if (!videoView.isPlayIconVisible()) {
                    videoView.resumePlayback();
                }
            }
        })
        .setShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Showing the dialog pauses the video without showing the play icon. The icon
                // check on cancel can therefore still tell a user pause apart from this one.
                videoView.pausePlayback();
            }
        })
        .setCancelable(true)
        .setCancelOnTouchOutside(true)
        .build();
    }
}

/*
 * Hosts a PlayerContainerSystem as a page and ties its playback to the page lifecycle. The
 * container's listener callbacks set state, and onResume, onPause and onDestroy read it to decide
 * whether to start, resume, pause or stop.
 */
package com.uc.videomaker.business.share.player;

import android.content.Context;
import android.view.View;

import com.uc.videomaker.base.BasePresenter;
import com.uc.videomaker.utils.thread.executor.DelayedExecutor;

public class VideoPlayerPage extends BasePresenter implements PlayerContainerSystem.PlayerListener {

    private PlayerContainerSystem container;
    private int state = 0; // 0--stopped, 1--paused, 2--started

    public VideoPlayerPage(Context context, String videoPath) {
        super(context);
        container = new PlayerContainerSystem(context, videoPath, this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A stopped player starts through DelayedExecutor instead of right away.
        if (state == 0) {
            DelayedExecutor.runDelayed(2, new Runnable() {
                @Override
                public void run() {
                    container.playVideo();
                }
            }, 100);
        } else if (state == 1) {
            container.resumeVideo();
            // The icon is still shown only if the user paused by tapping, so the video is paused
            // again right after resuming. resumeVideo sets state to 2 and pauseVideo sets it back
            // to 1.
            if (container.isPlayIconShown()) {
                container.pauseVideo();
            }
        }
    }

    @Override
    public void onPause() {
        if (state == 2) {
            container.pauseVideo();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        container.stopVideo();
        super.onDestroy();
    }

    @Override
    public View getView() {
        return container;
    }

    @Override
    public void onPlayStarted() {
        state = 2;
    }

    @Override
    public void onResumed() {
        state = 2;
    }

    @Override
    public void onPaused() {
        state = 1;
    }

    @Override
    public void onStopped() {
        state = 0;
    }
}

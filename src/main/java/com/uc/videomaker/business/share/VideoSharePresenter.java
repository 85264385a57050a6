/*
 * Share presenter for one video file: it plays the video between the shared title bar and share
 * panel, and reports the fixed video path and a video media type to the panel.
 */
package com.uc.videomaker.business.share;

import android.content.Context;

import com.uc.videomaker.business.share.player.VideoPlayerPage;

class VideoSharePresenter extends ShareDelegate {
    private String videoPath;
    private VideoPlayerPage player;

    VideoSharePresenter(Context context, String videoPath) {
        super(context);
        this.videoPath = videoPath;
        player = new VideoPlayerPage(context, videoPath);
        container = new ShareContainer(context, topBar, player, selectPanel);
    }

    @Override
    public void onCreateView() {
        super.onCreateView();
        player.onCreateView();
    }

    @Override
    public void onResume() {
      super.onResume();
      player.onResume();
    }

    @Override
    public void onPause() {
        // The base pauses the title bar and panel first and then the player; onDestroy follows the
        // same order.
        super.onPause();
        player.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        player.onDestroy();
    }

    @Override
    public String getSharePath() {
        return videoPath;
    }

    @Override
    public int getMediaType() {
        return 1;
    }
}

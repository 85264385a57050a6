/*
 * Shows one video in a fixed 9:16 box and keeps its playback position across pause and resume. The
 * VideoView is at the bottom. Above it sits a cover of the same size that catches taps and hides
 * the video until it is prepared, and a centered play icon is on top. playVideo, resumeVideo,
 * pauseVideo and stopVideo drive the VideoView and report each change to PlayerListener.
 */
package com.uc.videomaker.business.share.player;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import com.uc.videomaker.R;
import com.uc.videomaker.common.dimen.DimenValues;
import com.uc.videomaker.utils.screen.ScreenUtils;

public class PlayerContainerSystem extends FrameLayout {

    private String videoPath;
    private VideoView videoView;
    private ImageView playIcon;
    private View cover;
    private int videoWidth;
    private int videoHeight;
    /**
     * Holds the position saved by pauseVideo for resumeVideo. A value of 0 means nothing is saved
     * yet and -1 means stopped, and in both cases a tap on the cover does not resume.
     */
    private int seekPosition;

    private PlayerListener listener;

    public PlayerContainerSystem(Context context, String videoPath, PlayerListener listener) {
        super(context);
        this.listener = listener;
        this.videoPath = videoPath;
        initViews();
    }

    private void initViews() {
        // The video view is created first because it sets videoWidth and videoHeight, which the
        // cover reuses. The order of adding also stacks the cover over the video and the icon over
        // both.
        createVideoView();
        createCover();
        createPlayIcon();
    }

    boolean isPlayIconShown() {
        return playIcon.getVisibility() == View.VISIBLE;
    }

    void playVideo() {
        playIcon.setVisibility(GONE);
        videoView.start();
        listener.onPlayStarted();
    }

    void resumeVideo() {
        videoView.seekTo(seekPosition);
        videoView.start();
        listener.onResumed();
    }

    void pauseVideo() {
        // A position of 0 is not saved, so a pause before playback has moved keeps the position
        // saved earlier.
        if (videoView.getCurrentPosition() > 0) {
            seekPosition = videoView.getCurrentPosition();
        }
        videoView.pause();
        listener.onPaused();
    }

    void stopVideo() {
        seekPosition = -1;
        videoView.stopPlayback();
        listener.onStopped();
    }

    private void createVideoView() {
        videoView = new VideoView(getContext());
        // Loop playback from the start when the video ends
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                videoView.seekTo(0);
                videoView.start();
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The cover stays black until the video is ready, then turns see-through to show
                // it while still taking taps.
                cover.setBackgroundColor(Color.TRANSPARENT);
            }
        });
        videoView.setVideoPath(videoPath);
        // Both fields are still 0 when this runs from the constructor, so the size is always
        // derived here. For example, if screen height minus dp200 and dp80 is 1600 px, the box is
        // 900 x 1600.
        if (videoWidth == 0 || videoHeight == 0) {
            videoHeight = ScreenUtils.getScreenHeight() - DimenValues.dp200 - DimenValues.dp80;
            videoWidth = videoHeight * 9 / 16;

        }
        LayoutParams videoLayoutParams = new LayoutParams(videoWidth, videoHeight);
        videoLayoutParams.gravity = Gravity.CENTER;
        addView(videoView, videoLayoutParams);
    }

    private void createPlayIcon() {
        playIcon = new ImageView(getContext());
        playIcon.setImageResource(R.drawable.play);
        LayoutParams playLayoutParams = new LayoutParams(DimenValues.dp32, DimenValues.dp32);
        playLayoutParams.gravity = Gravity.CENTER;
        addView(playIcon, playLayoutParams);
        playIcon.setVisibility(GONE);
    }

    private void createCover() {
        cover = new View(getContext());
        cover.setBackgroundColor(Color.BLACK);
        cover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a paused video with a saved position resumes on a tap; a stopped or
                // never-paused video ignores taps while it is not playing.
                if (videoView.isPlaying()) {
                    playIcon.setVisibility(View.VISIBLE);
                    pauseVideo();
                } else if (seekPosition > 0) {
                    playIcon.setVisibility(GONE);
                    resumeVideo();
                }

            }
        });
        LayoutParams coverLayoutParams = new LayoutParams(videoWidth, videoHeight);
        coverLayoutParams.gravity = Gravity.CENTER;
        addView(cover, coverLayoutParams);
    }

    interface PlayerListener {
        void onPlayStarted();
        void onResumed();
        void onPaused();
        void onStopped();
    }
}

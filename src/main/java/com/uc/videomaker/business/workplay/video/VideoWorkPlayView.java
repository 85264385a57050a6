/*
 * Video player content made of three layers. A VideoView is sized to the work's aspect ratio, a
 * cover view over it hides it until the video is prepared and takes taps to toggle pause, and a
 * centred play icon is shown while the user has paused. The playback methods track the resume
 * point in savedPosition and report every start, resume, pause and stop to the presenter through
 * PlaybackListener.
 */
package com.uc.videomaker.business.workplay.video;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import com.uc.videomaker.R;
import com.uc.videomaker.business.workplay.WorkPlayView;
import com.uc.videomaker.common.dimen.DimenValues;
import com.uc.videomaker.utils.screen.ScreenUtils;

public class VideoWorkPlayView extends WorkPlayView {

    private VideoView videoView;
    /**
     * The position resumePlayback seeks to. It is 0 at first, then the last non-zero position seen
     * by pausePlayback, and -1 after stopPlayback.
     */
    private int savedPosition;
    private View coverView;
    private ImageView playIcon;

    public VideoWorkPlayView(Context context, int width, int height, String filePath, PlaybackListener listener) {
        // The listener must be a PlaybackListener, because the playback methods cast the stored
        // listener to it.
        super(context, width, height, filePath, listener);
    }

    @Override
    protected void setupContent(int width, int height, String filePath) {
        setupVideoView(filePath, width, height);
        setupCoverView();
        setupPlayIcon();
    }

    private void setupVideoView(String filePath, int width, int height) {
        videoView = new VideoView(getContext());
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // At the end the video seeks back to 0 and plays again, so it loops. No listener
                // callback fires here, so playState stays playing.
                videoView.seekTo(0);
                videoView.start();
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The cover stays black until the video is prepared, then turns transparent so the
                // video shows through while the cover still catches taps above it.
                coverView.setBackgroundColor(Color.TRANSPARENT);
            }
        });
        videoView.setVideoPath(filePath);

        // Fills the width and scales the height by the work's ratio: a 720x1280 work on a
        // 1080-pixel-wide screen gives 1280*1080/720 = 1920. This is integer division, and a width
        // of 0 throws ArithmeticException.
        FrameLayout.LayoutParams lpsVideoView = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height * ScreenUtils.getScreenWidth() / width);
        lpsVideoView.gravity = Gravity.CENTER;
        addView(videoView, lpsVideoView);
    }

    private void setupCoverView() {
        coverView = new View(getContext());
        coverView.setBackgroundColor(Color.BLACK);
        addView(coverView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        coverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoView.isPlaying()) {
                    playIcon.setVisibility(View.VISIBLE);
                    pausePlayback();
                } else {
                    // A tap while not playing resumes only when savedPosition is positive, so
                    // before the first pause or after a stop the tap does nothing.
                    if (savedPosition > 0) {
                        playIcon.setVisibility(View.GONE);
                        resumePlayback();
                    }
                }
            }
        });
    }

    private void setupPlayIcon() {
        playIcon = new ImageView(getContext());
        playIcon.setImageResource(R.drawable.play);
        FrameLayout.LayoutParams lpsPlayIcon = new LayoutParams(DimenValues.dp60, DimenValues.dp60);
        lpsPlayIcon.gravity = Gravity.CENTER;
        addView(playIcon, lpsPlayIcon);
        playIcon.setVisibility(View.GONE);
    }

    public boolean isPlayIconVisible() {
        return playIcon.getVisibility() == View.VISIBLE;
    }

    public void startPlayback() {
        playIcon.setVisibility(View.GONE);
        videoView.start();
        ((PlaybackListener) listener).onPlaybackStarted();
    }

    public void resumePlayback() {
        videoView.seekTo(savedPosition);
        videoView.start();
        ((PlaybackListener) listener).onPlaybackResumed();
    }

    public void pausePlayback() {
        // A position of 0 is not saved, so a pause at the very start keeps the earlier resume
        // point.
        if (videoView.getCurrentPosition() > 0) {
            savedPosition = videoView.getCurrentPosition();
        }
        videoView.pause();
        ((PlaybackListener) listener).onPlaybackPaused();
    }

    public void stopPlayback() {
        savedPosition = -1;
        videoView.stopPlayback();
        ((PlaybackListener) listener).onPlaybackStopped();
    }

    public static interface PlaybackListener extends WorkPlayView.ActionListener {
        void onPlaybackStarted();

        void onPlaybackResumed();

        void onPlaybackPaused();

        void onPlaybackStopped();
    }
}

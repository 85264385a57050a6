/*
 * Frame holding a TemplateEffectPlayerView that fills it and a centred 32dp play icon; tapping the
 * player toggles pause and resume and shows the icon while paused. playTemplate sets the source
 * and watermark and starts looping playback. The other package methods wrap the player's stop,
 * pause, resume, release and state checks for PreviewPresenter.
 */
package com.uc.videomaker.business.template.preview;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garbeto.media.facade.play.TemplateEffectPlayerView;
import com.uc.videomaker.R;
import com.uc.videomaker.business.template.TemplatePresenter;
import com.uc.videomaker.business.template2.TemplateAnalytics;
import com.uc.videomaker.common.device.PathConfig;
import com.uc.videomaker.common.dimen.DimenValues;

/**
 * 展示模板预览动画。
 */
public class PreviewView extends FrameLayout {
    private TemplateEffectPlayerView player;
    private ImageView playIcon;

    public PreviewView(Context context) {
        super(context);
        initChildViews();
    }

    /**
     * Passes size limits straight to the player.
     */
    public void setMaxSize(int maxWidth, int maxHeight) {
        if (player != null) {
            player.setMaxWidth(maxWidth);
            player.setMaxHeight(maxHeight);
        }
    }

    void playTemplate(String templatePath) {
        // Hidden because playback starts fresh.
        playIcon.setVisibility(GONE);

        player.setDataSource2(templatePath, true);
        // Watermark file sits under the base file dir's watermark folder.
        player.setWatermark(PathConfig.getBaseFileDir() + "watermark/falcon.json"); // 加水印
        player.setLooping(true);
        player.start3();
    }

    void pausePlayback() {
        // Every pause, from a tap or from PreviewPresenter, reports the current classify and
        // template names to analytics.
        TemplateAnalytics.reportTypeIdEdited(TemplatePresenter.classifyName, TemplatePresenter.templateName);
        player.pause2();
    }

    void resumePlayback() {
        player.resume();
    }

    void stopPlayback() {
        player.stop3();
    }

    void releasePlayer() {
        player.release();
    }

    boolean isStopped() {
        return player.isStopped();
    }

    boolean isPaused() {
        return player.isPaused();
    }

    private void initChildViews() {
        // Player
        initPlayer();

        // Icon
        initPlayIcon();
    }

    private void initPlayer() {
        player = new TemplateEffectPlayerView(getContext());
        addView(player, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // 点击切换暂停/继续播放
        player.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Paused is checked first, so a paused player resumes; a player neither paused nor
                // playing ignores the tap.
                if (player.isPaused()) {
                    resumePlayback();
                    playIcon.setVisibility(GONE);
                } else if (player.isPlaying()) {
                    playIcon.setVisibility(VISIBLE);
                    pausePlayback();
                }
            }
        });
    }

    private void initPlayIcon() {
        playIcon = new ImageView(getContext());

        playIcon.setImageResource(R.drawable.play);
        LayoutParams iconParams = new LayoutParams(DimenValues.dp32, DimenValues.dp32);
        iconParams.gravity = Gravity.CENTER;
        addView(playIcon, iconParams);

        // Stays hidden until a tap pauses playback.
        playIcon.setVisibility(GONE);
    }
}

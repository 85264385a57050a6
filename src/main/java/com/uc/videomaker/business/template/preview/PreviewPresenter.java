/*
 * Wraps a PreviewView that plays a template preview in a loop. setTemplate stores the path and
 * plays it, onPause stops playback, and onDestroy releases the player. onResume restarts only when
 * the player is stopped, a path is set and ReadyCheck reports not ready. pausePreview and
 * resumeIfPaused pause and resume without stopping.
 */
package com.uc.videomaker.business.template.preview;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.uc.videomaker.base.BasePresenter;

public class PreviewPresenter extends BasePresenter {
    private PreviewView previewView;
    private ReadyCheck readyCheck;
    private String templatePath;

    public PreviewPresenter(Context context, ReadyCheck readyCheck) {
        super(context);
        this.readyCheck = readyCheck;
        previewView = new PreviewView(context);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onResume() {
        super.onResume();
        // 播放已停止时重新开始播放
        if (previewView.isStopped() && !TextUtils.isEmpty(templatePath)) {
            // Replays only while isReady() is false; when it returns true the stopped preview
            // stays stopped.
            if (!readyCheck.isReady()) {
                previewView.playTemplate(templatePath);
            }
        }
    }

    @Override
    public void onPause() {
        previewView.stopPlayback();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        previewView.releasePlayer();
        super.onDestroy();
    }

    @Override
    public View getView() {
        return previewView;
    }

    public void setTemplate(String templatePath) {
        // Kept so onResume can restart playback after onPause stopped it.
        this.templatePath = templatePath;
        previewView.playTemplate(templatePath);
    }

    public void pausePreview() {
        previewView.pausePlayback();
    }

    public void resumeIfPaused() {
        if (previewView.isPaused()) {
            previewView.resumePlayback();
        }
    }

    public interface ReadyCheck {
        boolean isReady();
    }
}

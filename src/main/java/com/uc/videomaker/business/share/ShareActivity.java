/*
 * Full-screen share screen that picks a presenter from the launching intent, based on whether the
 * intent carries a single video path or a list of image paths. The chosen presenter supplies the
 * content view and receives each later lifecycle callback.
 */
package com.uc.videomaker.business.share;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;

import com.uc.videomaker.base.BaseActivity;

import java.util.List;

public class ShareActivity extends BaseActivity {

    private ShareDelegate presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureWindow();

        String sharePath = getSharePath();
        List<String> shareImagePaths = getShareImagePaths();
        // Exactly one source must be present. A non-empty video path with no list gives a video
        // share, and no path with a list, even an empty one, gives an image share. Having both or
        // neither throws.
        if (!TextUtils.isEmpty(sharePath) && shareImagePaths == null) {
            presenter = new VideoSharePresenter(this, sharePath);
        } else if (TextUtils.isEmpty(sharePath) && shareImagePaths != null) {
            presenter = new ImageSharePresenter(this,shareImagePaths);
        } else {
            throw new RuntimeException("share content data invalid");
        }
        setContentView(presenter.getView());
    }

    @Override
    protected void onResume() {
        presenter.onResume();
        super.onResume();
    }

    @Override
    protected void onPause() {
        presenter.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        presenter.onDestroy();
        super.onDestroy();
    }

    private void configureWindow() {
        // Requests full screen and clears any forced non-full-screen flag, so the status bar stays
        // hidden.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        // Sets a transparent pixel format for the window surface.
        getWindow().setFormat(PixelFormat.TRANSPARENT);
    }

    private String getSharePath() {
        Intent intent = getIntent();
        if (intent == null) {
            throw new RuntimeException("intent is null");
        }
        // Returns null when the extra is absent, and the check in onCreate treats that as empty.
        return intent.getStringExtra("share_video_path");
    }

    private List<String> getShareImagePaths() {
        Intent intent = getIntent();
        if (intent == null) {
            throw new RuntimeException("intent is null");
        }
        return intent.getStringArrayListExtra("share_image_path_list");
    }

}

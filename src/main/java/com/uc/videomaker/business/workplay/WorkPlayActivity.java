/*
 * Full-screen screen that shows one finished work, either an image or a video, described by intent
 * extras. onCreate picks a presenter from the work type extra, sets the presenter's view as the
 * content and then tells the presenter its view is ready. Later lifecycle callbacks are forwarded
 * to that same presenter.
 */
package com.uc.videomaker.business.workplay;

import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.WindowManager;

import com.uc.videomaker.base.BaseActivity;
import com.uc.videomaker.base.BasePresenter;
import com.uc.videomaker.business.workplay.image.ImageWorkPlayPresenter;
import com.uc.videomaker.business.workplay.video.VideoWorkPlayPresenter;

/**
 * 播放已制作的作品
 */
public class WorkPlayActivity extends BaseActivity {

    private BasePresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupWindow();
        // The presenter has to exist before setContentView, which takes its view.
        createPresenter();
        setContentView(presenter.getView());
        presenter.onViewReady();
    }

    @Override
    protected void onResume() {
        super.onResume();
        presenter.onResume();
    }

    @Override
    protected void onPause() {
        // The presenter is told about pause and destroy before the activity's own teardown runs.
        presenter.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        presenter.onDestroy();
        super.onDestroy();
    }

    private void setupWindow() {
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().setFormat(PixelFormat.TRANSPARENT);
    }


    private void createPresenter() {
        // 0 = image work, 1 = video work
        switch (getWorkType()) {
            case 0:
                presenter = new ImageWorkPlayPresenter(this, getWorkWidth(), getWorkHeight(), getWorkFilePath());
                break;
            case 1:
                presenter = new VideoWorkPlayPresenter(this, getWorkWidth(), getWorkHeight(), getWorkFilePath());
                break;
            default:
                // A missing type extra reads as -1 and ends up here, so the activity fails in
                // onCreate instead of showing an empty screen.
                throw new RuntimeException("work type invalid");
        }
    }

    private int getWorkType() {
        return getIntent().getIntExtra("personal_work_type", -1);
    }

    /**
     * Width and height read as -1 when absent, and the video view divides by the width, so callers
     * must pass the real sizes.
     */
    private int getWorkWidth() {
        return getIntent().getIntExtra("work_width", -1);
    }

    private int getWorkHeight() {
        return getIntent().getIntExtra("work_height", -1);
    }

    private String getWorkFilePath() {
        return getIntent().getStringExtra("work_file_path");
    }
}

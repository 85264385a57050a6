/*
 * Screen for picking images: it makes the window fullscreen with a dark background, builds the
 * presenter, shows its view and forwards each lifecycle call to it.
 */
package com.uc.videomaker.business.imgselect;

import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.WindowManager;

import com.uc.videomaker.base.BaseActivity;

public class ImageSelectActivity extends BaseActivity {
    private ImageSelectPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupWindow();
        presenter = new ImageSelectPresenter(this);
        setContentView(presenter.getView());
        presenter.onCreate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        presenter.onResume();
    }

    @Override
    protected void onPause() {
        // Pause and destroy reach the presenter before the base class, the reverse of onResume,
        // where the base class runs first.
        presenter.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        presenter.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The default back action runs only when the presenter did not consume the press, as it
        // does when closing an open preview.
        if (!presenter.handleBack())
            super.onBackPressed();
    }

    private void setupWindow() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().setFormat(PixelFormat.TRANSPARENT);
        getWindow().getDecorView().setBackgroundColor(Color.parseColor("#191B25"));
    }
}

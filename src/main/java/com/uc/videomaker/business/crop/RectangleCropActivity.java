/*
 * Hosts the rectangle crop screen as a thin shell: it makes the window fullscreen over black,
 * builds a RectangleCropPresenter from the launching intent, shows the presenter's view and
 * forwards resume, stop and destroy to it.
 */
package com.uc.videomaker.business.crop;

import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.WindowManager;

import com.uc.videomaker.base.BaseActivity;

public class RectangleCropActivity extends BaseActivity {

    private RectangleCropPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.configureWindow();

        this.presenter = new RectangleCropPresenter(this);
        // This must run before getContentView, because reading the extras is what builds the crop
        // view. Any missing extra throws here and ends the screen's creation.
        this.presenter.readIntentExtras(this.getIntent());

        this.setContentView(this.presenter.getContentView());
        this.presenter.onCreate();
    }

    @Override
    protected void onResume() {
        super.onResume();

        this.presenter.onResume();
    }

    @Override
    protected void onStop() {
        // The presenter is told before the base activity stops and before it is destroyed, which
        // is the reverse of the resume order.
        this.presenter.onStop();

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        this.presenter.onDestroy();

        super.onDestroy();
    }

    private void configureWindow() {
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        this.getWindow().setFormat(PixelFormat.TRANSLUCENT);

        this.getWindow().getDecorView().setBackgroundColor(Color.BLACK);
    }
}

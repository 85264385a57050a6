/*
 * Full-screen host for the image maker. It reads the image path list from the launching intent,
 * builds an ImageMakerView from it and forwards lifecycle calls to it. The back key first closes
 * that view's edit overlay when one is open.
 */
package com.uc.videomaker.business.imagemaker;

import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.WindowManager;

import com.uc.videomaker.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class ImageMakerActivity extends BaseActivity {

    private ImageMakerView content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupWindow();
        content = new ImageMakerView(this, readImageList());
        setContentView(content.getView());
        content.onCreate();
    }

    @Override
    protected void onResume() {
        content.onResume();
        super.onResume();
    }

    @Override
    protected void onPause() {
        content.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        content.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // When an edit overlay was open, this press only closes it. Only when none is showing does
        // the default back behaviour run.
        if (!content.closeEditIfShowing()) {
            super.onBackPressed();
        }
    }

    private List<String> readImageList() {
        ArrayList<String> patharr = getIntent().getStringArrayListExtra("maker_image_list");
        // An empty list fails at once with a RuntimeException, so the screen is not built without
        // images.
        if (patharr.isEmpty()) throw new RuntimeException("make image list is empty");
        return patharr;
    }

    private void setupWindow() {
        // The full-screen flags hide the status bar. The decor background uses the same dark
        // colour string as ImageMakerPanelLayout, so no other colour shows behind the panel.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().setFormat(PixelFormat.TRANSPARENT);
        getWindow().getDecorView().setBackgroundColor(Color.parseColor("#191B25"));
    }
}

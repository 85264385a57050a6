/*
 * Full-screen screen for editing one template. It reads the template identifiers from the
 * launching intent, builds a TemplatePresenter, and shows that presenter's view. Lifecycle
 * callbacks, back presses and the crop result are then forwarded to the presenter.
 */
package com.uc.videomaker.business.template;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;

import com.uc.videomaker.base.BaseActivity;
import com.uc.videomaker.widget.toast.ToastUtils;

public class TemplateActivity extends BaseActivity {

    private TemplatePresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window is configured before setContentView so the full-screen flags and transparent
        // format are in place when content first appears.
        configureWindow();
        // The classify and template name getters throw when their extra is missing or empty, which
        // crashes onCreate. The image path and resource URL may be null.
        presenter = new TemplatePresenter(this, getClassifyName(), getTemplateName(),
                getReplaceImagePath(), getTemplateResUrl());
        setContentView(presenter.getView());
        // Panels start only after their views are attached by setContentView.
        presenter.startPanels();
    }

    @Override
    protected void onResume() {
        super.onResume();
        presenter.resumePanels();
    }

    @Override
    protected void onPause() {
        // Panels are paused here, and destroyed in onDestroy, before calling super, while the
        // activity is still fully alive.
        presenter.pausePanels();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        presenter.destroyPanels();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so the presenter alone decides whether the activity
        // finishes.
        presenter.handleBack();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 is handled. RESULT_OK reloads the config, resultCode 2 shows a
        // toast, and any other result, such as RESULT_CANCELED, is ignored.
        if(requestCode == 1) {
            if (resultCode == RESULT_OK) {
                presenter.onCropSucceeded();
            } else if (resultCode == 2) {
                ToastUtils.showToast(this, "crop fail");
            }
        }
    }

    private void configureWindow() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // FLAG_FORCE_NOT_FULLSCREEN is cleared so it cannot override the FULLSCREEN flag set just
        // above.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().setFormat(PixelFormat.TRANSPARENT);
    }

    private String getTemplateName() {
        String name = getIntent().getStringExtra("template_name");
        // TextUtils.isEmpty treats null and "" the same way, so a missing extra and an empty one
        // both throw.
        if(TextUtils.isEmpty(name)) {
            throw new RuntimeException("template name is empty");
        }
        return name;
    }

    private String getClassifyName() {
        String name = getIntent().getStringExtra("classify_name");
        if(TextUtils.isEmpty(name)) {
            throw new RuntimeException("classify name is empty");
        }
        return name;
    }

    private String getReplaceImagePath() {
        return getIntent().getStringExtra("replace_image_path");
    }

    private String getTemplateResUrl() {
        return getIntent().getStringExtra("template_res_url");
    }

}

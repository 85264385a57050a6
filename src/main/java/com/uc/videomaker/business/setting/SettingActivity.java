/*
 * Hosts the settings screen: it creates a SettingPresenter, shows that presenter's view and
 * forwards each lifecycle step to it.
 */
package com.uc.videomaker.business.setting;

import android.os.Bundle;

import com.uc.videomaker.base.BaseActivity;

public class SettingActivity extends BaseActivity {
    private SettingPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The presenter must exist before setContentView and the later lifecycle callbacks,
        // because all of them dereference it.
        presenter = new SettingPresenter(this);

        setContentView(presenter.getView());
        presenter.onCreateView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        presenter.onResume();
    }

    @Override
    protected void onPause() {
        // Pause and destroy reach the presenter before the base activity runs its own teardown.
        presenter.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        presenter.onDestroy();
        super.onDestroy();
    }
}

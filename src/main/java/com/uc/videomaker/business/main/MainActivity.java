/*
 * The main activity hands its content view, lifecycle callbacks and back presses to MainPresenter,
 * and triggers startup tasks on creation and on window focus.
 */
package com.uc.videomaker.business.main;

import android.os.Bundle;

import com.uc.videomaker.R;
import com.uc.videomaker.base.BaseActivity;
import com.uc.videomaker.common.startup.StartupTasks;

public class MainActivity extends BaseActivity {
    private MainPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate, so it is in place when the window and content
        // are created.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        presenter = new MainPresenter(this);
        setContentView(presenter.getView());
        presenter.onCreate();

        StartupTasks.startMainActivity();
    }

    @Override
    protected void onResume() {
        super.onResume();
        presenter.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // This runs on every focus change, both gained and lost, not only on the first one.
        StartupTasks.startMainWindow(this);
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

    @Override
    public void onBackPressed() {
        // The presenter returns true on the first press, having shown a "press again" toast, so
        // the activity finishes only on a second press within two seconds.
        if(!presenter.handleBackPress()) {
            finish();
        }
    }

}

package com.uc.videomaker.base;

import android.app.Activity;

import com.uc.videomaker.utils.permission.PermissionsManager;

/**
 * Every screen's Activity. Permission results go to PermissionsManager, which runs the waiting
 * request's action.
 */
public class BaseActivity extends Activity {

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionsManager.getInstance().onPermissionsResult(this, requestCode, permissions, grantResults);
    }
}

/*
 * Hosts the profile editor: builds a ProfileEditContent, shows its view and forwards each
 * lifecycle callback to it, calling the content after super on create and resume but before super
 * on pause and destroy.
 */
package com.uc.videomaker.business.editprofile;

import android.os.Bundle;

import com.uc.videomaker.base.BaseActivity;

public class ProfileEditActivity extends BaseActivity {

    private ProfileEditContent content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        content = new ProfileEditContent(this);
        setContentView(content.getView());
        content.onCreate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        content.onResume();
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
}

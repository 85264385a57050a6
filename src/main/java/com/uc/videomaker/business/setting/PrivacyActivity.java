/*
 * Shows the privacy policy screen by making a new PrivacyView the whole content of the activity.
 */
package com.uc.videomaker.business.setting;

import android.os.Bundle;

import com.uc.videomaker.base.BaseActivity;

public class PrivacyActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(new PrivacyView(this));
    }
}

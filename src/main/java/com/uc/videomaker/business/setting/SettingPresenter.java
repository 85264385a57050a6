/*
 * Owns the settings view and acts as its back listener, closing the activity when the back icon is
 * tapped.
 */
package com.uc.videomaker.business.setting;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.uc.videomaker.base.BasePresenter;

public class SettingPresenter extends BasePresenter implements SettingView.BackListener {

    private SettingView settingView;

    public SettingPresenter(Context context) {
        super(context);

        settingView = new SettingView(context, this);
    }

    @Override
    public View getView() {
        return settingView;
    }

    /**
     * Casts the context to Activity, so the presenter must be built with an Activity, as
     * SettingActivity does.
     */
    @Override
    public void onBack() {
        ((Activity) context).finish();
    }
}

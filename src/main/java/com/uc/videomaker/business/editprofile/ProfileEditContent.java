/*
 * Presenter for the profile editor layout: it handles the layout's save and close callbacks,
 * stores the entered nickname through UserNick, then finishes the hosting Activity.
 */
package com.uc.videomaker.business.editprofile;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.uc.videomaker.base.BasePresenter;
import com.uc.videomaker.common.device.UserNick;

class ProfileEditContent extends BasePresenter implements ProfileEditLayout.ProfileEditListener {

    private ProfileEditLayout layout;

    ProfileEditContent(Context context) {
        super(context);
        layout = new ProfileEditLayout(context, this);
    }

    @Override
    public View getView() {
        return layout;
    }

    /**
     * The cast requires this presenter to be built with an Activity context, as
     * ProfileEditActivity does.
     */
    @Override
    public void onClose() {
        ((Activity) context).finish();
    }

    @Override
    public void onSave(String name) {
        UserNick.setUserNick(name);
        onClose();
    }
}

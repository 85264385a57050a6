/*
 * Presenter for a title bar: back finishes the hosting activity, and home finishes every activity
 * except MainActivity instances. It owns a TitleBarView and receives its clicks as the view's
 * listener.
 */
package com.uc.videomaker.business.share.titlebar;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.uc.videomaker.base.ActivityStack;
import com.uc.videomaker.base.BasePresenter;
import com.uc.videomaker.business.main.MainActivity;

public class TitleBar extends BasePresenter implements TitleBarView.TitleBarListener {

    private TitleBarView titleBarView;

    public TitleBar(Context context) {
        super(context);
        titleBarView = new TitleBarView(context, this);
    }

    @Override
    public View getView() {
        return titleBarView;
    }

    /**
     * The context given to the constructor must be an Activity, because it is cast to one to be
     * finished.
     */
    @Override
    public void onBackClicked() {
        ((Activity) context).finish();
    }

    // Closes every open activity except the main screen
    @Override
    public void onHomeClicked() {
        for (Activity activity : ActivityStack.getActivities()) {
            if (!(activity instanceof MainActivity)) {
                activity.finish();
            }
        }
    }
}

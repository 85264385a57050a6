/*
 * Home panel for the error state: the banner from HomeBaseView with a DefaultErrorView filling the
 * space below it.
 */
package com.uc.videomaker.business.main.home.state;

import android.content.Context;

import com.uc.videomaker.common.ui.DefaultErrorView;

public class HomeErrorView extends HomeBaseView {
    private DefaultErrorView errorView;

    public HomeErrorView(Context context) {
        super(context);
    }

    /**
     * errorView is created during super construction, so it is set by the time a caller can reach
     * this method.
     */
    public void setCallBack(DefaultErrorView.ErrorViewRetryListener retry){
        errorView.setCallBack(retry);
    }

    @Override
    void createContentView() {
        errorView = new DefaultErrorView(getContext());
        addView(errorView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }
}

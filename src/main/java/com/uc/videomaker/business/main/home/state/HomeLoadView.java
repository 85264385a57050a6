/*
 * Home panel for the loading state: the banner from HomeBaseView with a DefaultLoadView filling
 * the space below it.
 */
package com.uc.videomaker.business.main.home.state;

import android.content.Context;

import com.uc.videomaker.common.ui.DefaultLoadView;

public class HomeLoadView extends HomeBaseView {
    private DefaultLoadView loadView;

    public HomeLoadView(Context context) {
        super(context);
    }

    @Override
    void createContentView() {
        loadView = new DefaultLoadView(getContext());
        addView(loadView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        loadView.setVisibility(visibility);
    }
}

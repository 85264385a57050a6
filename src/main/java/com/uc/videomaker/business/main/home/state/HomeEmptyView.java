/*
 * Home panel for the empty state: the banner from HomeBaseView with a DefaultEmptyView filling the
 * space below it.
 */
package com.uc.videomaker.business.main.home.state;

import android.content.Context;

import com.uc.videomaker.common.ui.DefaultEmptyView;

public class HomeEmptyView extends HomeBaseView {
    private DefaultEmptyView emptyView;

    public HomeEmptyView(Context context) {
        super(context);
    }

    /**
     * emptyView is created during super construction, so it is set by the time a caller can reach
     * this method.
     */
    public void setCallBack(DefaultEmptyView.EmptyViewRetryListener retry){
        emptyView.setCallBack(retry);
    }

    @Override
    void createContentView() {
        emptyView = new DefaultEmptyView(getContext());
        addView(emptyView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }
}

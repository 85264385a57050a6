/*
 * Shared base for the feed states. It stores the view that each state drives and the controller
 * that each state calls to switch to another state.
 */
package com.uc.videomaker.common.feed;

import com.uc.videomaker.common.bean.TemplateBean;
import com.uc.videomaker.common.feed.feedview.FeedView;

public abstract class BaseFeedPresenter implements FeedListener {
    protected FeedView view;
    protected FeedStateController controller;

    public BaseFeedPresenter(FeedView<TemplateBean> view, FeedStateController controller) {
        this.view = view;
        this.controller = controller;
    }
}

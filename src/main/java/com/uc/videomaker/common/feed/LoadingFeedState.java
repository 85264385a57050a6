/*
 * Handles refreshes once items are already shown. It drives the refresh indicator, renders each
 * batch without the loadMore flag, and stays the current state after both data and errors.
 */
package com.uc.videomaker.common.feed;

import com.uc.videomaker.base.VideoMakerApplication;
import com.uc.videomaker.common.bean.TemplateBean;
import com.uc.videomaker.common.feed.feedview.FeedView;
import com.uc.videomaker.widget.toast.ToastUtils;

import java.util.List;

public class LoadingFeedState extends BaseFeedPresenter {
    LoadingFeedState(FeedView<TemplateBean> view, FeedStateController controller) {
        super(view, controller);
    }

    @Override
    public void onLoading() {
        view.showRefreshLoading();
    }

    @Override
    public void onData(List list) {
        view.hideRefreshLoading();
        view.setItems(list, false);
        controller.setState(controller.getLoadingState());
    }

    @Override
    public void onError(String e) {
        view.hideRefreshLoading();
        controller.setState(controller.getLoadingState());
        // The error text must be non-null. An error whose text is exactly "no page" ends the
        // refresh without a message; any other text shows a network-error toast.
        if (!e.equals("no page")) {
            ToastUtils.showToast(VideoMakerApplication.getContext(), "network error");
        }
    }
}

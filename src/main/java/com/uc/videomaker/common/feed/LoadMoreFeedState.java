/*
 * Handles a load-more response. It switches to the loading state and passes non-null data to the
 * view with the loadMore flag set. It falls back to the initial state when the batch is empty. On
 * error it only switches to the loading state.
 */
package com.uc.videomaker.common.feed;

import com.uc.videomaker.common.feed.feedview.FeedView;

import java.util.List;

public class LoadMoreFeedState extends BaseFeedPresenter {
    public LoadMoreFeedState(FeedView view, FeedStateController controller) {
        super(view, controller);
    }

    @Override
    public void onLoading() {
        view.showLoadMoreLoading();
    }

    @Override
    public void onData(List list) {
        controller.setState(controller.getLoadingState());
        if (list != null) {
            view.setItems(list, true);
            if (list.isEmpty()) {
                controller.setState(controller.getInitialState());
            }
        }
    }

    @Override
    public void onError(String e) {
        controller.setState(controller.getLoadingState());
    }
}

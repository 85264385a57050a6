/*
 * Handles the first load of a feed, before any items are shown: it shows the full-page loading,
 * empty or error page, and hands non-empty data to the loading state.
 */
package com.uc.videomaker.common.feed;

import com.uc.videomaker.common.feed.feedview.FeedView;

import java.util.List;

public class InitialFeedState extends BaseFeedPresenter {
    public InitialFeedState(FeedView view, FeedStateController controller) {
        super(view, controller);
    }

    @Override
    public void onLoading() {
        view.showInitialLoading();
    }

    @Override
    public void onData(List list) {
        if (list == null || list.isEmpty()) {
            view.showEmpty();
            controller.setState(controller.getInitialState());
        } else {
            controller.setState(controller.getLoadingState());
            // Re-dispatches through the controller, which now forwards to the loading state, so
            // that state renders this first batch.
            controller.onData(list);
        }
    }

    @Override
    public void onError(String e) {
        view.showError();
        controller.setState(controller.getInitialState());
    }
}

package com.uc.videomaker.common.feed.feedview;

import java.util.List;

/**
 * A paged list that shows its empty, error and loading states; driven by FeedStateController.
 */
public interface FeedView<T> {
    void showEmpty();

    void showError();

    void showInitialLoading();

    void showRefreshLoading();

    void hideRefreshLoading();

    void showLoadMoreLoading();

    void setItems(List<T> items, boolean loadMore);
}

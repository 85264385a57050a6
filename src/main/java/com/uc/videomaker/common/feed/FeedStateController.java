/*
 * Routes each feed callback to whichever state object is current, starting from the initial state.
 * The states share this controller and call setState on it to choose which one receives the next
 * callback. So the same onData can show the empty page or render items, depending on what came
 * before.
 */
package com.uc.videomaker.common.feed;

import com.uc.videomaker.common.feed.feedview.FeedView;

import java.util.List;

public class FeedStateController implements FeedListener {
    private FeedListener initialState;
    private FeedListener loadingState;
    private FeedListener loadMoreState;
    private FeedListener currentState;

    public FeedStateController(FeedView view) {
        initialState = new InitialFeedState(view, this);
        loadingState = new LoadingFeedState(view, this);
        loadMoreState = new LoadMoreFeedState(view, this);
        currentState = initialState;
    }

    @Override
    public void onLoading() {
        currentState.onLoading();
    }

    @Override
    public void onData(List list) {
        currentState.onData(list);
    }

    @Override
    public void onError(String e) {
        currentState.onError(e);
    }

    /**
     * Takes effect for the next callback; a state may call this mid-callback and then re-dispatch
     * through the controller.
     */
    public void setState(FeedListener state) {
        this.currentState = state;
    }

    public FeedListener getInitialState() {
        return initialState;
    }

    public FeedListener getLoadingState() {
        return loadingState;
    }
}

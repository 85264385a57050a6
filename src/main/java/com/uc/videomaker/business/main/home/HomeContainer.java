/*
 * Supplies the home feed's loading, empty, error and content views to the FeedMultiContainer it
 * extends, acting as both its own view creator and its own configurator. The content view is a
 * vertical RecyclerView driven by the given HomeAdapter. The empty and error views get retry
 * listeners that forward to the RetryCallback, which the page uses to reload. The loading and
 * content views need no further setup.
 */
package com.uc.videomaker.business.main.home;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.uc.videomaker.business.main.home.state.HomeEmptyView;
import com.uc.videomaker.business.main.home.state.HomeErrorView;
import com.uc.videomaker.business.main.home.state.HomeLoadView;
import com.uc.videomaker.common.feed.feedview.ContentConfig;
import com.uc.videomaker.common.feed.feedview.ContentCreator;
import com.uc.videomaker.common.feed.feedview.FeedMultiContainer;
import com.uc.videomaker.common.ui.DefaultEmptyView;
import com.uc.videomaker.common.ui.DefaultErrorView;

public class HomeContainer extends FeedMultiContainer implements ContentConfig, ContentCreator {

    private RecyclerView.Adapter adapter;
    private RetryCallback retryCallback;

    public HomeContainer(Context context, HomeAdapter adapter, RetryCallback retryCallback) {
        super(context);
        this.adapter = adapter;
        this.retryCallback = retryCallback;
        // Registers this object in both roles, so the parent asks it for every state view.
        bindCreators();
    }

    private void bindCreators() {
        setContentCreator(this);
        setContentConfig(this);
    }

    @Override
    public View createEmptyView() {
        return new HomeEmptyView(getContext());
    }

    @Override
    public View createErrorView() {
        return new HomeErrorView(getContext());
    }

    @Override
    public View createLoadingView() {
        return new HomeLoadView(getContext());
    }

    @Override
    public View createContentView() {
        RecyclerView view = new RecyclerView(getContext());
        view.setAdapter(adapter);
        view.setLayoutManager(new LinearLayoutManager(getContext()));
        // Fixed size tells RecyclerView that adapter changes do not alter its own size, so item
        // changes need not re-measure the whole view.
        view.setHasFixedSize(true);
        return view;
    }

    @Override
    public void configureEmpty(View view) {
        ((HomeEmptyView)view).setCallBack(new DefaultEmptyView.EmptyViewRetryListener() {
            @Override
            public void onRetry() {
                retryCallback.onRetry();
            }
        });
    }

    @Override
    public void configureError(View view) {
        ((HomeErrorView)view).setCallBack(new DefaultErrorView.ErrorViewRetryListener() {
            @Override
            public void onRetry() {
                retryCallback.onRetry();
            }
        });
    }

    @Override
    public void configureLoading(View view) {
    }

    @Override
    public void configureContent(View view) {
    }

    /**
     * Implemented by HomePage, which shows loading and then reloads.
     */
    public interface RetryCallback {
        void onRetry();
    }
}

/*
 * Shows one category's templates in a container that switches between loading, error, empty and
 * content states. It acts as its own content creator and configurator, so FeedMultiContainer
 * builds every state view through these callbacks. The content state is a two-column staggered
 * RecyclerView bound to the adapter given at construction. Retry taps on the error and empty
 * views, and every scroll-state change, are forwarded to the ClassifyCallback. showPage resets the
 * preview of an item view only when that item is currently laid out.
 */
package com.uc.videomaker.business.main.status.classify;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

import com.uc.videomaker.business.template2.TemplateAnalytics;
import com.uc.videomaker.common.feed.feedview.ContentConfig;
import com.uc.videomaker.common.feed.feedview.ContentCreator;
import com.uc.videomaker.common.feed.feedview.FeedMultiContainer;
import com.uc.videomaker.common.ui.DefaultEmptyView;
import com.uc.videomaker.common.ui.DefaultErrorView;
import com.uc.videomaker.common.ui.DefaultLoadView;
import com.uc.videomaker.common.ui.GridSpacingDecoration;

public class ClassifyView extends FeedMultiContainer implements ContentConfig, ContentCreator {

    /**
     * Owner that receives retry requests and scroll-state changes from this view.
     */
    private ClassifyCallback callback;
    private RecyclerView.Adapter adapter;

    public interface ClassifyCallback{
        void onRetry();
        void onScrollStateChanged(int state);
    }

    public ClassifyView(Context context, TemplateAdapter recyclerAdapter, ClassifyCallback callback) {
        super(context);
        this.adapter = recyclerAdapter;
        this.callback = callback;
        // Registers this object for both roles, so every state view comes from the methods below.
        setupCallbacks();
    }

    private void setupCallbacks(){
        setContentCreator(this);
        setContentConfig(this);
    }

    @Override
    public View createEmptyView() {
        return new DefaultEmptyView(getContext());
    }

    @Override
    public View createErrorView() {
        DefaultErrorView defaultErrorView = new DefaultErrorView(getContext());
        defaultErrorView.setHintTextColor(Color.parseColor("#191B25"));
        return defaultErrorView;
    }

    @Override
    public View createLoadingView() {
        return new DefaultLoadView(getContext());
    }

    @Override
    public View createContentView() {
        RecyclerView recyclerView = new RecyclerView(getContext());
        // Two columns stacked vertically, each item keeping its own height.
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        // Declares that adapter changes do not change the RecyclerView's own size, so it can skip
        // relayout on updates.
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new GridSpacingDecoration());
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // State 0 is RecyclerView.SCROLL_STATE_IDLE, so the opened event is reported each
                // time scrolling stops.
                if(newState == 0){
                    TemplateAnalytics.reportTemplateOpened();
                }
                // Every state, idle or not, is forwarded to the owner.
                callback.onScrollStateChanged(newState);
            }
        });
        return recyclerView;
    }

    /**
     * The cast holds because createContentView always builds a RecyclerView.
     */
    @Override
    public void configureContent(View contentView) {
        ((RecyclerView)contentView).setAdapter(adapter);
    }

    @Override
    public void configureLoading(View loadingView) {

    }

    /**
     * Routes a retry tap on the error view to the owner's onRetry.
     */
    @Override
    public void configureError(View errorView) {
        ((DefaultErrorView)errorView).setCallBack(new DefaultErrorView.ErrorViewRetryListener() {
            @Override
            public void onRetry() {
                callback.onRetry();
            }
        });
    }

    /**
     * The empty view's retry goes through the same owner callback as the error view's.
     */
    @Override
    public void configureEmpty(View emptyView) {
        ((DefaultEmptyView)emptyView).setCallBack(new DefaultEmptyView.EmptyViewRetryListener() {
            @Override
            public void onRetry() {
                callback.onRetry();
            }
        });
    }

    /**
     * Does nothing when the item at that adapter position is off screen or is not a
     * TemplateItemView.
     */
    public void showPage(int position){
        TemplateItemView page = createPage(position);
        if(page != null) page.resetPreview();
    }

    private TemplateItemView createPage(int index){
        RecyclerView recyclerView = (RecyclerView)getContentView();
        // findViewByPosition returns only views currently attached to the layout, otherwise null.
        View view = recyclerView.getLayoutManager().findViewByPosition(index);
        if(view instanceof TemplateItemView) return (TemplateItemView)view;
        else return null;
    }
}

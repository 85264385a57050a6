/*
 * Stacks up to four full-size pages (empty, error, initial loading, content list) in one frame and
 * shows one at a time. Each page is built lazily through the ContentCreator on its first show,
 * added as a child and configured through the ContentConfig; later shows only toggle visibility.
 * The content page is cast to a RecyclerView, and the last item view of its TemplateAdapter serves
 * as the refresh footer. Both setters must be called before any page is shown.
 */
package com.uc.videomaker.common.feed.feedview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.uc.videomaker.business.main.status.classify.TemplateAdapter;
import com.uc.videomaker.business.main.status.classify.TemplateItemLoadMore;
import com.uc.videomaker.common.bean.TemplateBean;

import java.util.List;

public class FeedMultiContainer extends FrameLayout implements FeedView<TemplateBean> {
    // 0: empty, 1: error, 2: initial loading, 3: content
    View[] pageViews = new View[4];
    ContentCreator contentCreator;
    ContentConfig contentConfig;
    /**
     * True while the footer is taken as shown, so hideRefreshLoading knows whether there is
     * anything to hide.
     */
    private boolean loading = false;

    public FeedMultiContainer(Context context) {
        this(context, null);
    }

    public FeedMultiContainer(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public FeedMultiContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setContentCreator(ContentCreator contentCreator) {
        this.contentCreator = contentCreator;
    }

    public void setContentConfig(ContentConfig contentConfig) {
        this.contentConfig = contentConfig;
    }

    @Override
    public void showEmpty() {
        showPage(0);
    }

    @Override
    public void showError() {
        showPage(1);
    }

    @Override
    public void showInitialLoading() {
        showPage(2);
    }

    public void showLoading() {
        showInitialLoading();
    }

    @Override
    public void showRefreshLoading() {
        // If the footer's view holder is not laid out yet the attempt returns false, and a single
        // retry runs after 32 ms; loading then holds the retry's result.
        loading = showLoadMoreFooter();
        if (!loading) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    loading = showLoadMoreFooter();
                }
            }, 32);
        }
    }

    @Override
    public void hideRefreshLoading() {
        // Nothing to hide when the footer was never taken as shown.
        if (!loading) {
            return;
        }
        // On failure a single retry runs after 32 ms, and loading is cleared whether or not that
        // retry succeeds.
        if (!hideLoadMoreFooter()) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideLoadMoreFooter();
                    loading = false;
                }
            }, 32);
        } else {
            loading = false;
        }
    }

    @Override
    public void showLoadMoreLoading() {

    }

    /**
     * Switches to the content page first, creating it on first use, so the RecyclerView exists
     * before its adapter is read.
     */
    @Override
    public void setItems(List<TemplateBean> list, boolean loadMore) {
        showPage(3);
        if (loadMore) {
            prepareAdapter(list);
        } else {
            appendItems(list);
        }
    }

    protected View getContentView() {
        return pageViews[3];
    }

    /**
     * Order matters: the page must exist before it is attached, and must be attached before
     * visibility is applied across the children.
     */
    private void showPage(int pageType) {
        createPage(pageType);
        attachPage(pageType);
        updatePageVisibility(pageType);
    }

    /**
     * A page is created at most once. With no creator set nothing is created, so a creator must be
     * set before the first show.
     */
    private void createPage(int pageType) {
        if (pageViews[pageType] != null) {
            return;
        }
        if (contentCreator != null) {
            pageViews[pageType] = createPageView(pageType);
        }
    }

    /**
     * Adding and configuring happen together only when the page has no parent, so ContentConfig
     * runs once per attachment, normally on the first show.
     */
    private void attachPage(int pageType) {
        if (pageViews[pageType].getParent() == null) {
            addView(pageViews[pageType], LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            bindPage(pageType);
        }
    }

    private View createPageView(int pageType) {
        View page = null;
        switch (pageType) {
            case 0:
                page = contentCreator.createEmptyView();
                break;
            case 1:
                page = contentCreator.createErrorView();
                break;
            case 2:
                page = contentCreator.createLoadingView();
                break;
            case 3:
                page = contentCreator.createContentView();
                break;
            default:
                break;
        }
        return page;
    }

    /**
     * Uses contentConfig directly, so a config must be set before any page is first attached.
     */
    private void bindPage(int pageType) {
        switch (pageType) {
            case 0:
                contentConfig.configureEmpty(pageViews[pageType]);
                break;
            case 1:
                contentConfig.configureError(pageViews[pageType]);
                break;
            case 2:
                contentConfig.configureLoading(pageViews[pageType]);
                break;
            case 3:
                contentConfig.configureContent(pageViews[pageType]);
                break;
            default:
                break;
        }
    }

    /**
     * Only created pages are touched: showing page 3 after pages 0 and 2 exist makes 3 VISIBLE and
     * 0 and 2 GONE, while the empty slot 1 is skipped.
     */
    private void updatePageVisibility(int pageType) {
        for (int i = 0; i < pageViews.length; i++) {
            if (pageViews[i] != null) {
                pageViews[i].setVisibility(i == pageType ? VISIBLE : GONE);
            }
        }
    }

    private void prepareAdapter(List<TemplateBean> list) {
        RecyclerView content = (RecyclerView) pageViews[3];
        content.getAdapter();
    }

    /**
     * Reads list.size(), so list must be non-null. It notifies an insertion of list.size() items
     * starting at the adapter's current count: with 10 items and a 5-item list, positions 10 to 14
     * are announced. With no adapter set, nothing is notified.
     */
    private void appendItems(List<TemplateBean> list) {
        RecyclerView content = (RecyclerView) pageViews[3];
        RecyclerView.Adapter adapter = content.getAdapter();
        if (adapter != null) {
            adapter.notifyItemRangeInserted(adapter.getItemCount(), list.size());
        }
    }

    /**
     * Returns true when there is no content page yet, so the caller treats the footer as shown.
     * Otherwise it looks up the view holder at the last adapter position and makes its item view
     * visible. Any exception is logged and returns false so the caller retries; causes include no
     * holder bound there yet, a null adapter, or a different item type.
     */
    private boolean showLoadMoreFooter() {
        RecyclerView content = (RecyclerView) pageViews[3];
        if (content == null) return true;

        TemplateAdapter adapter = (TemplateAdapter) content.getAdapter();
        try {
            TemplateItemLoadMore footView = (TemplateItemLoadMore) content.findViewHolderForAdapterPosition(adapter.getItemCount() - 1).itemView;
            footView.setVisibility(View.VISIBLE);
            return true;
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            return false;
        }
    }

    /**
     * Mirrors showLoadMoreFooter but sets the footer GONE; false again means the footer's holder
     * could not be reached and the caller retries once.
     */
    private boolean hideLoadMoreFooter() {
        RecyclerView content = (RecyclerView) pageViews[3];
        if (content == null) return true;

        TemplateAdapter adapter = (TemplateAdapter) content.getAdapter();
        try {
            TemplateItemLoadMore footView = (TemplateItemLoadMore) content.findViewHolderForAdapterPosition(adapter.getItemCount() - 1).itemView;
            footView.setVisibility(View.GONE);
            return true;
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            return false;
        }
    }
}

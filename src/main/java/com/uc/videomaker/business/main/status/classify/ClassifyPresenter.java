/*
 * Connects one category tab's model, list adapter and view, and passes model events to a
 * FeedStateController that tracks loading, data and error states on the view. The constructor
 * builds the model, adapter and view together. The feed controller is created only on the first
 * onShow, which then starts loading, so the model's callbacks depend on onShow having run. It also
 * tracks the selected item and pauses or resumes GIF downloads as the tab is shown, hidden or
 * stopped.
 */
package com.uc.videomaker.business.main.status.classify;

import android.content.Context;
import android.view.View;

import com.uc.videomaker.base.holder.ViewHost;
import com.uc.videomaker.business.template2.TemplateAnalytics;
import com.uc.videomaker.common.bean.TemplateBean;
import com.uc.videomaker.common.feed.FeedStateController;
import com.uc.videomaker.common.feed.feedview.FeedView;

import java.util.List;

public class ClassifyPresenter implements ViewHost,
        ClassifyView.ClassifyCallback, TemplateItemView.Callback, ClassifyModel.Listener {

    private FeedStateController feedController;
    private ClassifyView view;
    private ClassifyModel model;
    protected Context context;
    private String category;

    /**
     * classifyType is the category returned by getCategory and reported to analytics; requestType
     * is what the model sends to the server as cat_order.
     */
    public ClassifyPresenter(Context context, String classifyType, String requestType) {
        this.context = context;
        this.category = classifyType;
        model = new ClassifyModel(requestType, this);
        TemplateAdapter adapter = new TemplateAdapter(model, this);
        view = new ClassifyView(this.context, adapter, this);
    }

    @Override
    public String getCategory() {
        return category;
    }

    public void onShow() {
        // Created once and reused on later shows. The cast requires ClassifyView to be a FeedView.
        if (feedController == null) {
            feedController = new FeedStateController((FeedView) getView());
            feedController.setState(feedController.getInitialState());
        }
        // Every show asks for a page. The model ignores the call while a request is pending, and
        // after the last page it reports "no page" after the 1000 delay.
        model.loadPage(1000);
        model.resumeGifDownloads();
        TemplateAnalytics.reportTypeSelected(category);
    }

    public void onResume() {

    }

    @Override
    public void onScrollStateChanged(int newState) {

    }

    public void onHide() {
        clearSelection();
        model.pauseGifDownloads();
    }

    public void onStop() {
        model.pauseGifDownloads();
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public void onLoadSuccess(List<TemplateBean> list) {
        feedController.onData(list);
    }

    @Override
    public void onLoadError(String message) {
        feedController.onError(message);
    }

    @Override
    public void onLoadStart() {
        feedController.onLoading();
    }

    @Override
    public void onItemSelected(int position) {
        // updateSelection runs while the model still holds the previous selection. The model is
        // then set to position in every case, including when nothing was selected before and
        // updateSelection returned early.
        updateSelection(position);
        model.setSelectedPosition(position);
    }

    @Override
    public void onRetry() {
        // A failed request leaves the model's page number unchanged, so this reloads the same
        // page.
        view.showLoading();
        model.loadPage(1000);
    }

    public void clearSelection() {
        // Stores -1 as "no selection", but only when something was selected.
        updateSelection(-1);
    }

    private void updateSelection(int newPosition) {
        int selectedPosition = model.getSelectedPosition();
        // Nothing changes when no item is selected or the same item is chosen again.
        if (selectedPosition < 0 || selectedPosition == newPosition) {
            return;
        }
        // The old position is passed to the view before the model overwrites it.
        view.showPage(selectedPosition);
        model.setSelectedPosition(newPosition);
    }
}

/*
 * Presents the home feed by wiring HomeModel, HomeAdapter and HomeContainer together and driving a
 * FeedStateController from the model's callbacks. Each resume starts a load. Results move the
 * controller to its data state and failures to its error state. A retry from the empty or error
 * view shows loading and loads again.
 */
package com.uc.videomaker.business.main.home;

import android.content.Context;
import android.view.View;

import com.uc.videomaker.base.BasePresenter;
import com.uc.videomaker.business.main.home.bean.BaseCard;
import com.uc.videomaker.common.feed.FeedStateController;
import com.uc.videomaker.common.feed.feedview.FeedView;

import java.util.List;

public class HomePage extends BasePresenter implements
        HomeContainer.RetryCallback, HomeModel.ModelListener {

    private FeedStateController feedPresenter;
    /**
     * Created at field initialisation so the adapter built in the constructor can read it; the
     * model calls back into this page.
     */
    private HomeModel model = new HomeModel(this);
    private HomeContainer container;

    public HomePage(Context context, HomeAdapter.CardClickListener listener) {
        super(context);
        this.container = new HomeContainer(context, new HomeAdapter(model, listener), this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (feedPresenter == null) {
            // Built on the first resume, before the first loadData, so the model's callbacks find
            // it set; the container is used as the FeedView it controls.
            feedPresenter = new FeedStateController((FeedView) getContentView());
            feedPresenter.setState(feedPresenter.getInitialState());
        }
        // Runs on every resume; once the server reported no next page, the model only answers with
        // a "no page" error.
        model.loadData();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View getContentView() {
        return container;
    }

    @Override
    public void onLoaded(List<BaseCard> bottomCard) {
        feedPresenter.onData(bottomCard);
    }

    @Override
    public void onError(int code, String message) {
        feedPresenter.onError(message);
    }

    /**
     * Switches to the loading view before the request, since the result arrives later by network
     * or by delayed error.
     */
    @Override
    public void onRetry() {
        feedPresenter.onLoading();
        model.loadData();
    }
}

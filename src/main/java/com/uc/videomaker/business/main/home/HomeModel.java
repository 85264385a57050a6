/*
 * Loads the home feed's recommend cards from the server page by page and keeps them as the card
 * list the adapter reads. Each loadData call sends one request. A non-empty reply is appended
 * between a leading status card and a trailing bottom card and reported through onLoaded. A
 * missing next page, an empty reply or a failed request is reported through onError one second
 * later. The page cursor from each reply decides whether the next call sends a request at all.
 */
package com.uc.videomaker.business.main.home;

import android.util.Log;

import com.uc.videomaker.base.holder.ItemProvider;
import com.uc.videomaker.business.main.home.bean.BaseCard;
import com.uc.videomaker.business.main.home.bean.BottomCard;
import com.uc.videomaker.business.main.home.bean.RecommendCard;
import com.uc.videomaker.business.main.home.bean.StatusCard;
import com.uc.videomaker.common.device.DeviceInfo;
import com.uc.videomaker.common.network.ApiListener;
import com.uc.videomaker.common.network.ApiRequest;
import com.uc.videomaker.common.network.ApiUrls;
import com.uc.videomaker.common.network.RequestParams;
import com.uc.videomaker.utils.json.ReflectJson;
import com.uc.videomaker.utils.thread.executor.DelayedExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Implements the raw ItemProvider, so getItem returns Object and the adapter reads it as BaseCard.
 */
class HomeModel implements ItemProvider {

    private ModelListener listener;
    /**
     * Page cursor taken from the server; starts at 1, and 0 means no further page, which turns
     * loadData into a "no page" error without a request.
     */
    private int nextPage = 1;
    /**
     * Owned and changed here, and later loads modify the very list the listener already received.
     */
    private List<BaseCard> items;

    interface ModelListener {
        /**
         * Arrives after a one-second delay, with -1 as the code for the model's own errors.
         */
        void onError(int code, String message);

        void onLoaded(List<BaseCard> bottomCard);
    }

    @Override
    public Object getItem(int position) {
        return getBean(position);
    }

    HomeModel(ModelListener listener) {
        this.listener = listener;
        this.items = new ArrayList<>();
    }

    @Override
    public int size() {
        return items.size();
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside 0..size()-1.
     */
    public BaseCard getBean(int position) {
        return items.get(position);
    }

    /**
     * Each successful non-empty response appends the parsed cards to items, keeping one status card
     * first and one bottom card last, then hands the same list to the listener.
     */
    void loadData() {
        if (!hasNextPage()) {
            notifyError(-1, "no page");
            return;
        }

        // The request carries an empty parameter set and no extras.
        RequestParams params = new RequestParams();
        new ApiRequest.ApiRequestBuilder()
                .setMethod(1)
                .setUrl(ApiUrls.buildApiUrl("/v1/recommend/feed"))
                .setParams(params)
                .setExtras(null)
                .setListener(new ApiListener() {
                    @Override
                    public void onSuccess(String response, int nextPage, Map<String, Object> extras) {
                        if (DeviceInfo.debug) {
                            Log.d("HomeModel", response);
                        }
                        // The cursor is stored before the body is checked, so even an empty reply
                        // ends paging if it reports 0.
                        HomeModel.this.nextPage = nextPage;
                        // Parses the reply as RecommendCard objects; each one gets TYPE_RECOMMEND
                        // from its constructor.
                        List list = ReflectJson.listFromJson(response, RecommendCard.class);
                        if (list.isEmpty()) {
                            notifyError(-1, "data empty");
                        } else {
                            // the feed is framed by the status entrance on top and the end marker below
                            if (items.isEmpty()) {
                                items.add(new StatusCard());
                            } else if (items.get(items.size() - 1) instanceof BottomCard) {
                                items.remove(items.size() - 1);
                            }
                            items.addAll(list);
                            items.add(new BottomCard());
                            listener.onLoaded(items);
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, Exception e, Map<String, Object> extras) {
                        if (DeviceInfo.debug) {
                            Log.e("HomeModel", "error code " + errorCode + "error msg " + e.getMessage());
                        }
                        // Failures take the same delayed path, so they also reach the listener one
                        // second later.
                        notifyError(errorCode, e.getMessage());
                    }
                })
                .build()
                .start();
    }

    /**
     * Posts the listener call through DelayedExecutor after 1000 ms instead of calling it inline,
     * so error callbacks never run inside loadData itself.
     */
    private void notifyError(final int code, final String msg) {
        DelayedExecutor.executeDelayed(2, new Runnable() {
            @Override
            public void run() {
                listener.onError(code, msg);
            }
        }, 1000L);
    }

    private boolean hasNextPage() {
        return nextPage != 0;
    }
}

/*
 * Keeps the paged list of templates for one category and fetches more pages from the server on
 * demand. loadPage sends the category and the current page number, appends each parsed result to
 * the list, and reports start, success or error to the Listener. The page value returned with a
 * response replaces the stored one, and a value of 0 stops further requests. getTemplate drives
 * prefetching as the list is scrolled, and the loading flag stops a second request from starting
 * while one is pending.
 */
package com.uc.videomaker.business.main.status.classify;

import android.util.Log;

import com.downloader.PRDownloader;
import com.uc.videomaker.base.holder.ItemProvider;
import com.uc.videomaker.common.bean.TemplateBean;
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

public class ClassifyModel implements ItemProvider {
    private String category;
    private List<TemplateBean> templates;
    /**
     * Next page to request. It starts at 1 and is overwritten by the page value each successful
     * response carries; 0 means no pages remain.
     */
    private int page = 1;
    /**
     * -1 means no item is selected.
     */
    private int selectedPosition = -1;
    /**
     * Highest position ever passed to getTemplate. It only grows, so scrolling back up never
     * lowers the prefetch point.
     */
    private int maxRequestedPosition = -1;
    /**
     * True from the moment a request is built until its success or failure callback runs.
     */
    private boolean loading = false;
    protected Listener listener;

    @Override
    public Object getItem(int position) {
        return getTemplate(position);
    }

    ClassifyModel(String category, Listener listener) {
        this.category = category;
        this.listener = listener;
        templates = new ArrayList<>();
    }

    /**
     * The delay applies only to error reports, whether there are no pages left or the request
     * failed; these are posted through DelayedExecutor with this delay. A successful response is
     * reported as soon as it arrives.
     */
    void loadPage(long delay) {
        // Once the server has returned page 0, no request is made; the listener gets the error "no
        // page" instead.
        if (!hasMorePages()) {
            DelayedExecutor.postDelayed(2, new Runnable() {
                @Override
                public void run() {
                    listener.onLoadError("no page");
                }
            }, delay);
            return;
        }

        // A request is already pending; returning here stops two requests for the same page from
        // appending it twice.
        if (loading) {
            return;
        }
        loading = true;
        listener.onLoadStart();
        RequestParams params = buildRequestParams();

        new ApiRequest.ApiRequestBuilder()
            .setMethod(1)
            .setUrl(ApiUrls.buildApiUrl("/v1/video/tpllistbycatorder"))
            .setParams(params)
            .setExtras(null)
            .setListener(new ApiListener() {
                @Override
                public void onSuccess(String response, int newPage, Map<String, Object> extras) {
                    if (DeviceInfo.debug) {
                        Log.d("ClassifyModel", response);
                    }
                    // The flag is cleared before the listener runs, so a getTemplate call made
                    // while the listener handles the data can already start the next page.
                    loading = false;
                    // When the response's page value is 0, hasMorePages turns false and later
                    // loads stop.
                    setPage(newPage);
                    List<TemplateBean> templateList = ReflectJson.listFromJson(response, TemplateBean.class);
                    // New items go after the existing ones, so positions already shown keep their
                    // index.
                    templates.addAll(templateList);
                    listener.onLoadSuccess(templateList);
                }

                @Override
                public void onFailure(int errorCode, final Exception e, Map<String, Object> extras) {
                    if (DeviceInfo.debug) {
                        Log.e("ClassifyModel", "error code " + errorCode
                                + "error msg " + e.getMessage());
                    }
                    // The page number is left unchanged, so a retry requests the same page again.
                    loading = false;
                    DelayedExecutor.postDelayed(2, new Runnable() {
                        @Override
                        public void run() {
                            listener.onLoadError(e.getMessage());
                        }
                    }, delay);
                }
            })
            .build()
            .start();
    }

    /**
     * Loads the next page with no delay on errors; it neither clears the list nor resets the page
     * number.
     */
    void refresh() {
        loadPage(0);
    }

    //network
    private RequestParams buildRequestParams() {
        RequestParams requestParams = new RequestParams();
        // The server receives the category string given to the constructor and the current page as
        // text, for example page=3.
        requestParams.put("cat_order", category);
        requestParams.put("page", String.valueOf(getPage()));
        return requestParams;
    }

    @Override
    public int size() {
        // One more than the template count. The last position is the footer slot that
        // TemplateAdapter renders as the load-more view, and it never maps to a template.
        return templates.size() + 1;
    }

    public TemplateBean getTemplate(int position) {
        // Example: with 20 templates loaded and position 11 requested, 20 - 11 = 9 is below 10, so
        // the next page is requested while nine items are still ahead. position must be below
        // templates.size(), or the list lookup throws.
        maxRequestedPosition = Math.max(maxRequestedPosition, position);
        if (templates.size() - maxRequestedPosition < 10
                && hasMorePages() && !loading) {
            refresh();
        }
        return templates.get(position);
    }

    interface Listener {
        void onLoadStart();

        void onLoadSuccess(List<TemplateBean> list);

        void onLoadError(String message);
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }


    /**
     * Skips templates whose download id is -1; resumeGifDownloads walks the list the same way.
     */
    public void pauseGifDownloads() {
        for (TemplateBean t : templates) {
            if (t.mGifDownloadId != -1) {
                PRDownloader.pause(t.mGifDownloadId);
            }
        }
    }

    public void resumeGifDownloads() {
        for (TemplateBean t : templates) {
            if (t.mGifDownloadId != -1) {
                PRDownloader.resume(t.mGifDownloadId);
            }
        }
    }

    protected int getPage() {
        return page;
    }

    /**
     * Page 0 is the end marker; any other value, including the initial 1, allows another request.
     */
    private boolean hasMorePages() {
        return page != 0;
    }

    private void setPage(int page) {
        this.page = page;
    }
}

/*
 * Loads the list of template categories for the status pages and keeps track of which page is
 * selected. fetchTitles requests the categories from the server and sorts them by each bean's
 * index. It stores their names in preferences and hands the list to the callback. If the request
 * fails, it rebuilds the list from the stored names, or uses a single "Hot" category when nothing
 * is stored. Each fetch replaces the whole titles list, and indexOfTitle searches whichever list
 * is current.
 */
package com.uc.videomaker.business.main.status;

import android.text.TextUtils;
import android.util.Log;

import com.uc.videomaker.base.VideoMakerApplication;
import com.uc.videomaker.business.main.TemplateTitleBean;
import com.uc.videomaker.common.device.DeviceInfo;
import com.uc.videomaker.common.network.ApiListener;
import com.uc.videomaker.common.network.ApiRequest;
import com.uc.videomaker.common.network.ApiUrls;
import com.uc.videomaker.common.network.RequestParams;
import com.uc.videomaker.utils.json.ReflectJson;
import com.uc.videomaker.utils.prefs.PreferenceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

class StatusModel {

    /**
     * Receives the list exactly once for each fetchTitles call, from either the success path or
     * the failure path.
     */
    private TitlesCallback callback;
    /**
     * Position of the selected page. It starts at 0, the first page, and only changes through
     * setSelectedIndex.
     */
    private int selectedIndex = 0;
    /**
     * Empty until the first fetch completes, so indexOfTitle returns -1 before then.
     */
    private List<TemplateTitleBean> titles = new ArrayList<>();

    StatusModel(TitlesCallback titlesCallback){
        callback = titlesCallback;
    }

    void setSelectedIndex(int i){
        selectedIndex = i;
    }

    int getSelectedIndex(){
        return selectedIndex;
    }

    /**
     * Linear search with exact string equality that returns the first match. For example, with
     * titles [Hot, Love], "Love" gives 1 and "love" gives -1.
     */
    int indexOfTitle(String title){
        for(int i = 0; i < titles.size(); i++){
            if(titles.get(i).mTitle.equals(title)) return i;
        }
        return -1;
    }

    /**
     * Asynchronous: the method returns at once, and the titles reach the callback later.
     */
    void fetchTitles() {
        RequestParams params = new RequestParams();
        new ApiRequest.ApiRequestBuilder().
                setMethod(1).
                setUrl(ApiUrls.buildApiUrl("/v1/video/tplcategorylist")).
                setParams(params).
                setExtras(null).
                setListener(new ApiListener() {
                    @Override
                    public void onSuccess(String response, int nextPage, Map<String, Object> extras) {
                        if (DeviceInfo.debug) {
                            Log.d("StatusModel", response);
                        }

                        // Replaces the list outright with the parsed response, so titles from an
                        // earlier load do not remain.
                        titles = ReflectJson.listFromJson(response, TemplateTitleBean.class);
                        // Order the categories by their server-side index
                        Collections.sort(titles, new Comparator() {
                            public int compare(Object o1, Object o2) {
                                return compareByIndex((TemplateTitleBean)o1, (TemplateTitleBean)o2);
                            }

                            public int compareByIndex(TemplateTitleBean tmpl1, TemplateTitleBean tmpl2) {
                                // Sorts in ascending order of mIndex. For example, indices 3, 1, 2
                                // become 1, 2, 3. Equal indices return 0, and because
                                // Collections.sort is stable they keep their parsed order.
                                if(tmpl1.mIndex > tmpl2.mIndex) return 1;
                                else if(tmpl1.mIndex < tmpl2.mIndex) return -1;
                                return 0;
                            }
                        });
                        // Saved before the callback, so the cache always holds the latest
                        // successful list in sorted order.
                        saveTitles();
                        callback.onTitlesLoaded(titles);
                    }

                    @Override
                    public void onFailure(int statusCode, Exception exception, Map<String, Object> extras) {
                        if (DeviceInfo.debug) {
                            Log.e("StatusModel", "error code " + statusCode + "error msg " + exception.getMessage());
                        }
                        // On any failure, the cached or default titles are delivered, so the
                        // callback still runs.
                        titles = loadSavedTitles();
                        callback.onTitlesLoaded(titles);
                    }
                }).build().start();
    }

    // Stores the titles joined by "_" so they can be restored when the request fails
    private void saveTitles(){
        // The separator goes only between entries. For example, [Hot, Love] becomes "Hot_Love",
        // and an empty list saves "", which loadSavedTitles treats as no cache.
        StringBuilder builder = new StringBuilder();
        for(TemplateTitleBean title : titles){
            if(builder.length() != 0){
                builder.append("_");
            }
            builder.append(title.mTitle);
        }
        PreferenceUtils.saveString(VideoMakerApplication.getAppContext(), "status_title_list", builder.toString());
    }

    private List<TemplateTitleBean> loadSavedTitles(){
        String values = PreferenceUtils.getString(VideoMakerApplication.getAppContext(), "status_title_list", "");
        // No saved value, or an empty one, falls back to the single default category.
        if(TextUtils.isEmpty(values)) return defaultTitles();
        // String.split drops trailing empty pieces. So "Hot_Love" yields two names, while a value
        // made only of separators, such as "__", yields none.
        String[] titles = values.split("_");
        if(titles.length == 0) return defaultTitles();
        // Restored beans carry only their name, and their order is the saved order from the last
        // successful load.
        List<TemplateTitleBean> result = new ArrayList<>();
        for(String t : titles){
            TemplateTitleBean bean = new TemplateTitleBean();
            bean.mTitle = t;
            result.add(bean);
        }
        return result;
    }

    /**
     * Fallback list with the single category "Hot", used when no saved titles exist.
     */
    private List<TemplateTitleBean> defaultTitles(){
        List<TemplateTitleBean> list = new ArrayList<>();
        TemplateTitleBean defaultTitleBean = new TemplateTitleBean();
        defaultTitleBean.mTitle = "Hot";
        list.add(defaultTitleBean);
        return list;
    }

    interface TitlesCallback {
        void onTitlesLoaded(List<TemplateTitleBean> titles);
    }
}

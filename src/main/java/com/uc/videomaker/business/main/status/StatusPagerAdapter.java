/*
 * Supplies one page per category title and backs each page with a ClassifyPresenter. Presenters
 * are created lazily the first time a page is instantiated and are kept in a map keyed by title.
 * When a page scrolls away, its presenter is stopped but stays in the map, and it is reused when
 * the page returns. Titles that are equal share one presenter.
 */
package com.uc.videomaker.business.main.status;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.uc.videomaker.business.main.TemplateTitleBean;
import com.uc.videomaker.business.main.status.classify.ClassifyPresenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatusPagerAdapter extends PagerAdapter {

    /**
     * A null value marks a title whose presenter has not been created yet.
     */
    private Map<String, ClassifyPresenter> classifyPages = new HashMap<>();
    private List<TemplateTitleBean> titles = new ArrayList<>();

    StatusPagerAdapter(){

    }

    void setTitles(List<TemplateTitleBean> titleList) {
        titles = titleList;
        // New titles get a null placeholder, and titles already in the map keep their presenter.
        // Entries for titles no longer in the list are not removed.
        for(TemplateTitleBean title : titles){
            // An existing key keeps its presenter, so a page already instantiated goes on using it.
            if(!classifyPages.containsKey(title.mTitle)) classifyPages.put(title.mTitle, null);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Guards against a null list, so the pager sees zero pages.
        return titles != null ? titles.size() : 0;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        String title = titles.get(position).mTitle;
        ClassifyPresenter classifyPage = classifyPages.get(title);
        // Created only once per title, with the position passed as a string.
        if(classifyPage == null){
            classifyPage = new ClassifyPresenter(
                    container.getContext(),
                    titles.get(position).mTitle,
                    String.valueOf(position));
            classifyPage.onResume();
            classifyPages.put(title, classifyPage);
            // Position 0 is shown here because the model's selected index starts at 0, so the
            // first page is selected when it is created.
            if(position == 0) classifyPage.onShow();
        }
        // A reused presenter returns the same view, which the pager adds back after destroyItem
        // removed it.
        View view = classifyPages.get(title).getView();
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Stops the presenter but keeps it in the map, so the page comes back with the same
        // presenter and view.
        classifyPages.get(titles.get(position).mTitle).onStop();
        container.removeView((View)object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page's key object is its view, as returned by instantiateItem.
        return view == object;
    }

    @Override
    public CharSequence getPageTitle(int position){
        return titles.get(position).mTitle;
    }

    public ClassifyPresenter getClassifyPage(int index){
        // Returns null when no titles are loaded or the index is past the end. A known title whose
        // page was never instantiated also gives null.
        if(classifyPages.isEmpty() || titles.size() <= index) return null;
        return classifyPages.get(titles.get(index).mTitle);
    }
}

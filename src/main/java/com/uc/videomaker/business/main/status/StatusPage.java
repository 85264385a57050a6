/*
 * Presenter for the status screen. It wires the title model, the pager adapter and the container
 * view together. Each time the screen is shown, it fetches the titles, and a non-empty result
 * loads the adapter and rebuilds the title strip. As the pager's page-change listener, it hides
 * the previously selected category presenter, records the new position in the model and shows the
 * new presenter. Only the selected page's presenter is hidden when the screen is hidden.
 */
package com.uc.videomaker.business.main.status;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.uc.videomaker.base.BasePresenter;
import com.uc.videomaker.business.main.TemplateTitleBean;
import com.uc.videomaker.business.main.status.classify.ClassifyPresenter;
import com.uc.videomaker.business.template2.TemplateAnalytics;

import java.util.List;

public class StatusPage extends BasePresenter implements ViewPager.OnPageChangeListener, StatusModel.TitlesCallback {

    /**
     * Passing this during field initialisation is fine here, because the model calls back only
     * after fetchTitles.
     */
    private StatusModel model = new StatusModel(this);
    private StatusPagerAdapter pagerAdapter = new StatusPagerAdapter();
    private StatusContainer container;

    public StatusPage(Context context) {
        super(context);
        // Field initialisers run before the constructor body, so pagerAdapter already exists when
        // the container receives it.
        container = new StatusContainer(context, pagerAdapter, this);
    }

    @Override
    public void onShow() {
        // Fetches on every show, so each successful load resets the adapter's titles and rebuilds
        // the navigator.
        model.fetchTitles();
    }

    @Override
    public void onHide() {
        ClassifyPresenter pagePresenter = pagerAdapter.getClassifyPage(model.getSelectedIndex());
        if(pagePresenter != null) pagePresenter.onHide();
    }

    @Override
    public View createView() {
        return container;
    }

    public void selectTitle(String title){
        int index = model.indexOfTitle(title);
        // Unknown titles are ignored, including every title before the list has loaded, when the
        // index is -1.
        if(index >= 0){
            container.setCurrentPage(index);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int position) {

    }

    @Override
    public void onPageSelected(int position) {
        // The old selection must be read before setSelectedIndex overwrites it, or the previous
        // page would never be hidden.
        int prePosition = model.getSelectedIndex();
        ClassifyPresenter prePage = pagerAdapter.getClassifyPage(prePosition);
        // Null when that position's presenter has not been instantiated yet.
        if(prePage != null) prePage.onHide();

        model.setSelectedIndex(position);
        ClassifyPresenter page = pagerAdapter.getClassifyPage(position);
        if(page != null) page.onShow();
        TemplateAnalytics.reportTypeClicked(pagerAdapter.getPageTitle(position).toString());
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onTitlesLoaded(List<TemplateTitleBean> data) {
        // An empty list leaves the current pages and navigator as they are.
        if(!data.isEmpty()){
            pagerAdapter.setTitles(data);
            container.setupNavigator();
        }
    }
}

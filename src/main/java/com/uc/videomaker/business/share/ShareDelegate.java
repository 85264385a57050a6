/*
 * Common base for the video and image share presenters: it owns the title bar and share panel,
 * forwards lifecycle calls to them, and serves as the panel's source of what to share. Subclasses
 * must assign container in their constructor, because getView returns it directly. Each resume
 * also sends an analytics report using template names that TemplatePresenter holds in static
 * fields.
 */
package com.uc.videomaker.business.share;

import android.content.Context;
import android.view.View;

import com.uc.videomaker.base.BasePresenter;
import com.uc.videomaker.business.share.select.SharePresenter;
import com.uc.videomaker.business.share.titlebar.TitleBar;
import com.uc.videomaker.business.template.TemplatePresenter;
import com.uc.videomaker.business.template2.TemplateAnalytics;

abstract class ShareDelegate extends BasePresenter implements SharePresenter.ShareContentProvider {
    ShareContainer container;
    /**
     * Field initializers run after super(context) returns and before the subclass constructor
     * body, so both parts exist by the time a subclass places them in the container.
     */
    TitleBar topBar = new TitleBar(context);
    SharePresenter selectPanel = new SharePresenter(context, this);
    ShareDelegate(Context context) {
        super(context);
    }
    @Override
    public void onCreateView() {
        super.onCreateView();
        topBar.onCreateView();
        selectPanel.onCreateView();
    }
    @Override
    public void onResume() {
        super.onResume();
        topBar.onResume();
        selectPanel.onResume();
        TemplateAnalytics.reportTemplateNoopPair(TemplatePresenter.classifyName, TemplatePresenter.templateName);
    }
    @Override
    public void onPause() {
        // The children pause before the base presenter, the reverse of the order used in onResume.
        topBar.onPause();
        selectPanel.onPause();
        super.onPause();
    }
    @Override
    public void onDestroy() {
        topBar.onDestroy();
        selectPanel.onDestroy();
        super.onDestroy();
    }
    @Override
    public View getView() {
        return container;
    }
}

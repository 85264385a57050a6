/*
 * Coordinates the image picking screen: pager pages report selection changes and clicks here,
 * selections go to the bottom page of chosen images, and a click shows a full preview over the
 * screen. Changes made in the preview or by removing a chosen image are sent back to a pager page
 * so its items match. The preview is showing exactly when its view has a parent, which
 * onItemClicked and handleBack both test.
 */
package com.uc.videomaker.business.imgselect;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;

import com.uc.videomaker.base.BasePresenter;
import com.uc.videomaker.business.imgselect.content.ImageLoadItemView;
import com.uc.videomaker.business.imgselect.frame.SelectedImagesPage;
import com.uc.videomaker.business.imgselect.preview.ImagePreviewContainer;
import com.uc.videomaker.business.imgselect.preview.ImagePreviewPresenter;

class ImageSelectPresenter extends BasePresenter implements ViewPager.OnPageChangeListener, ImageSelectView.CloseListener, ImageLoadItemView.ItemCallback, SelectedImagesPage.PathRemovalListener, ImagePreviewContainer.Listener {
    private ImageSelectView view;
    private SelectedImagesPage framePresenter;
    private ImageSelectPagerAdapter pagerAdapter;
    private ImagePreviewPresenter previewPresenter;
    private int currentPosition = 0;

    ImageSelectPresenter(Context context) {
        super(context);
        framePresenter = new SelectedImagesPage(context, this);
        pagerAdapter = new ImageSelectPagerAdapter(this);
        // The pager adapter must exist before the view, which sets it on its ViewPager;
        // framePresenter provides the bottom view.
        view = new ImageSelectView(this.context, pagerAdapter, this, framePresenter, this);
        previewPresenter = new ImagePreviewPresenter(context, this);
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public void onItemSelectionChanged(boolean add, String path) {
        framePresenter.addOrRemove(add, path);
    }

    @Override
    public void onItemClicked(boolean selected, String path) {
        // Clicks while a preview is already showing are ignored, so the overlay is never added
        // twice.
        if (previewPresenter.getView().getParent() == null) {
            view.addView(previewPresenter.getView());
            previewPresenter.setImage(path, selected);
        }
    }

    @Override
    public void onPreviewClick() {
        view.removeView(previewPresenter.getView());
    }

    @Override
    public void onSelectChanged(boolean select, String path) {
        // Paths starting with "http" go to the internet page, all others to the camera roll page.
        if (isUrl(path))
            pagerAdapter.getInternetPresenter().setItemSelected(path, select);
        else
            pagerAdapter.getCameraRollPresenter().setItemSelected(path, select);
    }

    @Override
    public boolean canSelectMore() {
        return framePresenter.canAddMore();
    }

    boolean handleBack() {
        if (previewPresenter.getView().getParent() != null) {
            view.removeView(previewPresenter.getView());
            return true;
        } else
            return false;
    }

    private boolean isUrl(String path) {
        return !TextUtils.isEmpty(path) && path.startsWith("http");
    }

    @Override
    public void onClose() {
        ((Activity) context).finish();
    }

    @Override
    public void onPageSelected(int position) {
        currentPosition = position;
    }

    @Override
    public void onPathRemoved(String path) {
        // Goes to the page of the current tab; for example, with tab 0 shown, the camera roll page
        // unmarks the path.
        pagerAdapter.getPresenter(currentPosition).setItemSelected(path, false);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}

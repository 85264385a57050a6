/*
 * Shows a horizontally paged set of images and remembers which page is selected, so callers can
 * ask for that image's URL. It builds an ImagePagerView over the URL list and registers itself as
 * the pager's page-change listener, so selection changes flow back into position.
 */
package com.uc.videomaker.business.share.imagepager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.uc.videomaker.base.BasePresenter;

import java.util.List;

public class ImageGallery extends BasePresenter implements ViewPager.OnPageChangeListener {

    private ImagePagerView pagerView;
    private List<String> imageUrls;
    /**
     * Starts at 0 to match the pager's first page, because onPageSelected is not reported for the
     * page shown initially.
     */
    private int position = 0;

    public ImageGallery(Context context, List<String> imageUrls) {
        super(context);
        this.imageUrls = imageUrls;
        pagerView = new ImagePagerView(context, imageUrls, this);
    }

    @Override
    public View getView() {
        return pagerView;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        this.position = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    public String getCurrentUrl() {
        return imageUrls.get(position);
    }
}

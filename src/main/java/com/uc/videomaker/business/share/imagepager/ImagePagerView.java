/*
 * Wraps a ViewPager that shows neighboring pages at its sides and passes page changes to the
 * listener given by the caller. It acts as the adapter's click listener, so tapping an image
 * scrolls to that page.
 */
package com.uc.videomaker.business.share.imagepager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.widget.FrameLayout;

import com.uc.videomaker.common.dimen.DimenValues;

import java.util.List;

class ImagePagerView extends FrameLayout implements ImagePagerAdapter.ImageClickListener {

    private ViewPager viewPager;

    ImagePagerView(Context context, List<String> imageUrls, ViewPager.OnPageChangeListener onPageChangeListener) {
        super(context);
        initPager(imageUrls, onPageChangeListener);
    }

    private void initPager(List<String> urls, ViewPager.OnPageChangeListener listener) {
        ImagePagerAdapter adapter = new ImagePagerAdapter(urls, this);
        viewPager = new ViewPager(getContext());
        viewPager.setPageMargin(DimenValues.dp24);
        // With dp60 of side padding and clipToPadding turned off, neighboring pages show in the
        // padding, and the dp24 page margin keeps them apart.
        viewPager.setPadding(DimenValues.dp60, 0, DimenValues.dp60, 0);
        viewPager.addOnPageChangeListener(listener);
        viewPager.setClipToPadding(false);
        viewPager.setAdapter(adapter);
        LayoutParams contentLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        contentLayoutParams.topMargin = DimenValues.dp8;
        contentLayoutParams.bottomMargin = DimenValues.dp8;
        addView(viewPager, contentLayoutParams);
    }

    @Override
    public void onImageClick(int position) {
        // Scrolls to the tapped page, and the onPageSelected that follows updates the gallery's
        // stored position.
        viewPager.setCurrentItem(position);
    }
}

/*
 * Supplies ViewPager pages that each hold one image loaded by Glide from its URL. A tap on an
 * image reports that page's position to ImageClickListener.
 */
package com.uc.videomaker.business.share.imagepager;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.List;

class ImagePagerAdapter extends PagerAdapter {

    private List<String> imageUrls;

    private ImageClickListener listener;

    ImagePagerAdapter(List<String> imageUrls, ImageClickListener listener) {
        this.imageUrls = imageUrls;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return imageUrls.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // instantiateItem returns the page's FrameLayout itself as the key, so an identity
        // comparison matches a view to its page.
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // The FrameLayout gives each page a full-size container, and the image inside is scaled to
        // fit without cropping.
        FrameLayout frameLayout = new FrameLayout(container.getContext());
        ImageView imageView = new ImageView(container.getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        frameLayout.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        Glide.with(imageView).load(imageUrls.get(position)).into(imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports this page's own position, so a tap on a partly visible neighboring page
                // lets the listener move to it.
                listener.onImageClick(position);
            }
        });
        container.addView(frameLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return frameLayout;
    }

    // Detaches the page view that was created for this position
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    interface ImageClickListener {
        void onImageClick(int position);
    }
}

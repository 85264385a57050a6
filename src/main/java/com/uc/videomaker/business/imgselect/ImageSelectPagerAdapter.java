/*
 * Supplies the pages of the image source pager, one per title, each an ImageLoadPage built on its
 * first instantiation and cached by title. The title list holds only "Camera roll", so the pager
 * has one page.
 */
package com.uc.videomaker.business.imgselect;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.uc.videomaker.business.imgselect.content.ImageLoadItemView;
import com.uc.videomaker.business.imgselect.content.ImageLoadPage;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ImageSelectPagerAdapter extends PagerAdapter {
    private List<String> titles;
    private Map<String, ImageLoadPage> pages;
    private ImageLoadItemView.ItemCallback listener;

    ImageSelectPagerAdapter(ImageLoadItemView.ItemCallback listener) {
        this.listener = listener;
        this.titles = Arrays.asList("Camera roll");
        pages = new HashMap<>();
        for (String title : titles) {
            // A null value marks a title whose page has not been built yet.
            pages.put(title, null);
        }
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        String title = titles.get(position);
        ImageLoadPage p = pages.get(title);
        if (p == null) {
            p = createPresenter(container.getContext(), title);
            p.onCreate();
            pages.put(title, p);
            // Only a newly built first page is resumed here, since the pager starts on it.
            if (position == 0)
                p.onResume();
        }
        View view = p.getView();
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The page stays in the map after onDestroy, so a later instantiateItem for this position
        // adds the same object's view again without a new onCreate.
        ImageLoadPage presenter = pages.get(titles.get(position));
        presenter.onDestroy();
        container.removeView((View) object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    public ImageLoadPage getCameraRollPresenter() {
        return pages.get("Camera roll");
    }

    /**
     * Returns null unless an "Internet" page has been built, which needs that title in the list.
     */
    public ImageLoadPage getInternetPresenter() {
        return pages.get("Internet");
    }

    /**
     * Maps positions 0 and 1 to the fixed pages directly rather than through the title list; any
     * other position throws.
     */
    public ImageLoadPage getPresenter(int position) {
        if (position == 0) {
            return getCameraRollPresenter();
        } else if (position == 1) {
            return getInternetPresenter();
        } else
            throw new RuntimeException("can't find by pos " + position);
    }

    private ImageLoadPage createPresenter(Context context, String title) {
        if (title.equals("Camera roll")) {
            return new ImageLoadPage(context, 0, listener);
        } else if (title.equals("Internet")) {
            return new ImageLoadPage(context, 1, listener);
        } else
            throw new RuntimeException("title invalid");
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}

/*
 * Supplies the three fixed main pages (home at 0, status at 1, personal at 2). Each page's
 * presenter is created lazily on first instantiation and cached by position. The page object
 * handed to ViewPager is the presenter's view itself, so isViewFromObject compares identity. The
 * shared callbacks go to the home and personal pages, which lets their clicks reach MainPresenter.
 */
package com.uc.videomaker.business.main;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.uc.videomaker.base.BasePresenter;
import com.uc.videomaker.business.main.home.HomeAdapter;
import com.uc.videomaker.business.main.home.HomePage;
import com.uc.videomaker.business.main.personal.PersonalPresenter;
import com.uc.videomaker.business.main.status.StatusPage;

import java.util.ArrayList;
import java.util.List;

class MainPagerAdapter extends PagerAdapter {

    interface PresenterCallbacks extends HomeAdapter.CardClickListener, PersonalPresenter.Navigator {}

    private PresenterCallbacks callbacks;
    private List<BasePresenter> presenters = new ArrayList<>();

    MainPagerAdapter(PresenterCallbacks callbacks) {
        // The list is pre-filled with three nulls so get and set by position work before any page
        // exists. Its size must stay equal to getCount.
        for (int i = 0; i < 3; i++) {
            presenters.add(null);
        }
        this.callbacks = callbacks;
    }

    /**
     * Returns null both for an out-of-range index and for a page whose presenter has not been
     * created yet.
     */
    BasePresenter getPresenter(int pageIndex) {
        if (pageIndex < 0 || pageIndex > presenters.size() - 1) {
            return null;
        }
        return presenters.get(pageIndex);
    }

    /**
     * Index 1 is always built as a StatusPage, so the cast holds. The result is null until the
     * status page has been instantiated.
     */
    StatusPage getStatusPresenter() {
        return (StatusPage) presenters.get(1);
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        BasePresenter presenter = presenters.get(position);
        if (presenter == null) {
            presenter = createPresenter(container.getContext(), position);
            presenter.onCreate();
            // Only page 0 is resumed when it is created, because it is the page shown first. The
            // other pages are resumed by MainPresenter when they become selected.
            if (position == 0) {
                presenter.onResume();
            }
            presenters.set(position, presenter);
        }
        View view = presenter.getView();
        container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        // The presenter is destroyed but stays in the list. A later instantiateItem at this
        // position reuses it and its view without calling onCreate again.
        if (presenters.get(position) != null) {
            presenters.get(position).onDestroy();
        }
    }

    private BasePresenter createPresenter(Context context, int position) {
        BasePresenter presenter = null;
        switch (position) {
            case 0:
                presenter = new HomePage(context, callbacks);
                break;
            case 1:
                presenter = new StatusPage(context);
                break;
            case 2:
                presenter = new PersonalPresenter(context, callbacks);
                break;
        }
        if (presenter == null) {
            throw new RuntimeException("presenter create fail");
        }
        return presenter;
    }

}

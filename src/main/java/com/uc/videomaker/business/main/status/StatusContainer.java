/*
 * Builds the status screen's layout: a ViewPager of category pages below a horizontal strip of tab
 * titles with an underline indicator. The constructor creates both views, but the title strip
 * stays empty until setupNavigator runs. setupNavigator reads its title count and labels from the
 * pager's adapter, so it must be called after the adapter has titles, and again whenever they
 * change. The page-change listener passed in gets every selection change, whether it comes from a
 * swipe, a title tap or setCurrentPage.
 */
package com.uc.videomaker.business.main.status;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.uc.videomaker.business.main.MainView;
import com.uc.videomaker.business.template2.TemplateAnalytics;
import com.uc.videomaker.common.dimen.DimenValues;
import com.uc.videomaker.widget.indicator.MagicIndicator;
import com.uc.videomaker.widget.indicator.ViewPagerHelper;
import com.uc.videomaker.widget.indicator.buildins.commonnavigator.CommonNavigator;
import com.uc.videomaker.widget.indicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import com.uc.videomaker.widget.indicator.buildins.commonnavigator.abs.IPagerIndicator;
import com.uc.videomaker.widget.indicator.buildins.commonnavigator.abs.IPagerTitleView;
import com.uc.videomaker.widget.indicator.buildins.commonnavigator.indicators.LinePagerIndicator;
import com.uc.videomaker.widget.indicator.buildins.commonnavigator.titles.SimplePagerTitleView;

class StatusContainer extends FrameLayout {

    /**
     * Supplied by the owner and registered on the pager in createViewPager, so it must be assigned
     * before initContent runs.
     */
    private ViewPager.OnPageChangeListener pageListener;
    private ViewPager viewPager;
    private MagicIndicator indicator;

    public StatusContainer(Context context, PagerAdapter adapter, ViewPager.OnPageChangeListener listener) {
        super(context);
        pageListener = listener;
        initContent(adapter);
    }

    void setupNavigator() {
        CommonNavigator navigator = new CommonNavigator(getContext());
        // Sets the horizontal fraction of the strip that the navigator uses as its pivot when it
        // scrolls the selected title into view.
        navigator.setScrollPivotX(0.35f);
        navigator.setAdapter(new CommonNavigatorAdapter() {

            @Override
            public int getCount() {
                // Read live from the pager's adapter, so the strip shows exactly as many titles as
                // the adapter holds when this navigator is built.
                return viewPager.getAdapter().getCount();
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                SimplePagerTitleView simplePagerTitleView = new SimplePagerTitleView(context);
                simplePagerTitleView.setText(viewPager.getAdapter().getPageTitle(index));
                simplePagerTitleView.setNormalColor(Color.parseColor("#909092"));
                simplePagerTitleView.setSelectedColor(Color.parseColor("#822DDA"));
                simplePagerTitleView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Switching the pager here reaches the owner's onPageSelected through the
                        // registered listener. That means a tap reports both the shown type here
                        // and the clicked type there.
                        viewPager.setCurrentItem(index);
                        TemplateAnalytics.reportTypeShown(viewPager.getAdapter().getPageTitle(index).toString());
                    }
                });
                return simplePagerTitleView;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator indicator = new LinePagerIndicator(context);
                // Exact mode draws a fixed 16dp line under the selected title rather than a line
                // spanning the whole title.
                indicator.setMode(LinePagerIndicator.MODE_EXACTLY);
                indicator.setLineHeight(DimenValues.dp3);
                indicator.setLineWidth(DimenValues.dp16);
                indicator.setRoundRadius(DimenValues.dp1);
                indicator.setYOffset(0);
                // The line's leading and trailing edges follow different curves, so the line
                // stretches and then shrinks as the page scrolls.
                indicator.setStartInterpolator(new AccelerateInterpolator());
                indicator.setEndInterpolator(new DecelerateInterpolator(2.0f));
                indicator.setColors(Color.parseColor("#822DDA"));
                return indicator;
            }
        });
        // The navigator must be attached before binding, so the indicator can follow the pager's
        // scroll and selection events.
        indicator.setNavigator(navigator);
        ViewPagerHelper.bind(indicator, viewPager);
    }

    /**
     * Changing the item fires onPageSelected on the listener only when the index differs from the
     * current page.
     */
    void setCurrentPage(int index){
        viewPager.setCurrentItem(index);
    }

    /**
     * The pager is added before the indicator, so the indicator is the later child and draws above
     * the pager wherever they overlap.
     */
    private void initContent(PagerAdapter adapter){
        createViewPager(adapter);
        createIndicator();
    }

    private void createViewPager(PagerAdapter adapter){
        viewPager = new ViewPager(getContext());
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(pageListener);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The 60dp top margin keeps the pages below the 40dp title strip, and the bottom margin
        // leaves room for the main tab bar.
        layoutParams.topMargin = DimenValues.dp60;
        layoutParams.bottomMargin = MainView.TAB_HEIGHT;
        addView(viewPager, layoutParams);
    }

    private void createIndicator(){
        indicator = new MagicIndicator(getContext());
        indicator.setBackgroundColor(Color.TRANSPARENT);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, DimenValues.dp40);
        // Only the left edge is inset, so titles begin 14dp from the left and the strip runs to
        // the right edge.
        layoutParams.leftMargin = DimenValues.dp14;
        addView(indicator, layoutParams);
    }
}

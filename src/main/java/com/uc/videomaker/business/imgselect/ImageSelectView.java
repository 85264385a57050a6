/*
 * Lays out the image picking screen: a dark full-size backdrop under a vertical column made of a
 * 56dp title bar, the ViewPager taking the leftover height, and a bottom view from the given
 * provider. The title bar holds a back button that calls the close listener and a centred tab
 * strip whose titles and line indicator come from the pager's adapter. Setup order matters: the
 * pager is built before the title bar, which binds to it and reads its adapter, and the column is
 * assembled last from the finished parts.
 */
package com.uc.videomaker.business.imgselect;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.uc.videomaker.R;
import com.uc.videomaker.base.holder.ViewProvider;
import com.uc.videomaker.common.dimen.DimenValues;
import com.uc.videomaker.widget.indicator.ViewPagerHelper;
import com.uc.videomaker.widget.indicator.MagicIndicator;
import com.uc.videomaker.widget.indicator.buildins.commonnavigator.CommonNavigator;
import com.uc.videomaker.widget.indicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import com.uc.videomaker.widget.indicator.buildins.commonnavigator.abs.IPagerIndicator;
import com.uc.videomaker.widget.indicator.buildins.commonnavigator.abs.IPagerTitleView;
import com.uc.videomaker.widget.indicator.buildins.commonnavigator.indicators.LinePagerIndicator;
import com.uc.videomaker.widget.indicator.buildins.commonnavigator.titles.SimplePagerTitleView;

public class ImageSelectView extends FrameLayout {
    private ViewPager viewPager;
    private FrameLayout indicatorContainer;
    private FrameLayout bottomView;

    public ImageSelectView(Context context, PagerAdapter adapter, ViewPager.OnPageChangeListener onPageChangedListener,
                    ViewProvider viewProvider, CloseListener closeListener) {
        super(context);
        // The provider's view must be a FrameLayout, or this cast throws ClassCastException.
        bottomView = (FrameLayout) viewProvider.getView();
        setup(adapter, onPageChangedListener, closeListener);
    }

    private void setup(PagerAdapter adapter, ViewPager.OnPageChangeListener onPageChangedListener, CloseListener closeListener) {
        initBackground();
        // Must come before initTitleBar, which uses viewPager; reversed, the indicator would bind
        // to a null pager.
        initPager(adapter, onPageChangedListener);
        initTitleBar(closeListener);
        initLayout();
    }

    private void initBackground() {
        FrameLayout bg = new FrameLayout(getContext());
        // Same colour as the window background the activity sets.
        bg.setBackgroundColor(Color.parseColor("#191B25"));
        addView(bg, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    private void initTitleBar(CloseListener closeListener) {
        indicatorContainer = new FrameLayout(getContext());
        ImageView backButton = new ImageView(getContext());
        backButton.setImageResource(R.drawable.title_back);
        {
            LayoutParams lp = new LayoutParams(DimenValues.dp32, DimenValues.dp32);
            lp.gravity = Gravity.CENTER_VERTICAL;
            lp.leftMargin = DimenValues.dp16;
            indicatorContainer.addView(backButton, lp);
        }
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button only asks the listener to close; what closing means is up to the
                // listener.
                closeListener.onClose();
            }
        });

        MagicIndicator magicIndicator = new MagicIndicator(getContext());
        magicIndicator.setBackgroundColor(Color.TRANSPARENT);
        CommonNavigator commonNavigator = new CommonNavigator(getContext());
        commonNavigator.setScrollPivotX(0.35f);
        commonNavigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                // Reads the count from the pager's adapter each time the navigator asks, so the
                // tabs match the pager's pages.
                return ImageSelectView.this.viewPager.getAdapter().getCount();
            }

            @Override
            public IPagerTitleView getTitleView(Context context, int index) {
                return createTitleView(context, index);
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                return createIndicator(context);
            }
        });
        magicIndicator.setNavigator(commonNavigator);
        // Links the indicator to the pager so it follows page scrolls and selection; viewPager
        // must already exist.
        ViewPagerHelper.bind(magicIndicator, viewPager);
        // Wrapped width with centre gravity keeps the tabs centred in the bar.
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        indicatorContainer.addView(magicIndicator, lp);
    }

    private void initPager(PagerAdapter adapter, ViewPager.OnPageChangeListener onPageChangedListener) {
        viewPager = new ViewPager(getContext());
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(onPageChangedListener);
    }

    private void initLayout() {
        LinearLayout ll = new LinearLayout(getContext());
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.addView(indicatorContainer, LayoutParams.MATCH_PARENT, DimenValues.dp56);
        // Zero height with weight 1 lets the pager fill whatever height the bar and bottom view
        // leave; for example, on a 1920px screen with a 168px bar and a 300px bottom view, it gets
        // 1452px.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
        lp.weight = 1;
        ll.addView(viewPager, lp);
        lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.BOTTOM;
        ll.addView(bottomView, lp);
        // Added after the background, so the column draws above it.
        addView(ll, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    private IPagerTitleView createTitleView(Context context, final int index) {
        SimplePagerTitleView titleView = new SimplePagerTitleView(context);
        titleView.setText(viewPager.getAdapter().getPageTitle(index));
        titleView.setNormalColor(Color.WHITE);
        // Normal and selected colours match, so only the indicator line shows which tab is
        // selected.
        titleView.setSelectedColor(Color.WHITE);
        titleView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // index is captured per title, so a tap jumps the pager to that title's page.
                viewPager.setCurrentItem(index);
            }
        });
        return titleView;
    }

    private IPagerIndicator createIndicator(Context context) {
        LinePagerIndicator indicator = new LinePagerIndicator(context);
        indicator.setMode(LinePagerIndicator.MODE_EXACTLY);
        indicator.setLineHeight(DimenValues.dp4);
        indicator.setLineWidth(DimenValues.dp24);
        indicator.setRoundRadius(DimenValues.dp2);
        indicator.setYOffset(DimenValues.dp6);
        indicator.setColors(Color.WHITE);
        indicator.setStartInterpolator(new AccelerateInterpolator());
        indicator.setEndInterpolator(new DecelerateInterpolator(2.0f));
        return indicator;
    }

    /**
     * Fired when the title bar's back button is tapped.
     */
    interface CloseListener {
        void onClose();
    }
}

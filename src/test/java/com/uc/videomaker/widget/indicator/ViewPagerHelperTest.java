/*
 * Checks that binding a MagicIndicator to a three-page ViewPager makes its titles follow the
 * pager's selection. A CommonNavigator builds one SimplePagerTitleView per page through its
 * adapter, and the test keeps those views in an array so it can read their text colours. It checks
 * the colours right after bind and again after the pager moves to another page.
 */
package com.uc.videomaker.widget.indicator;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.uc.videomaker.widget.indicator.buildins.commonnavigator.CommonNavigator;
import com.uc.videomaker.widget.indicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import com.uc.videomaker.widget.indicator.buildins.commonnavigator.abs.IPagerIndicator;
import com.uc.videomaker.widget.indicator.buildins.commonnavigator.abs.IPagerTitleView;
import com.uc.videomaker.widget.indicator.buildins.commonnavigator.titles.SimplePagerTitleView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewPagerHelperTest {

    @Test
    public void selectedTitleFollowsThePager() {
        Context context = RuntimeEnvironment.getApplication();
        ViewPager viewPager = new ViewPager(context);
        // A minimal adapter: each page is an empty View added to the container. The page itself is
        // the key object, so isViewFromObject can compare by identity.
        viewPager.setAdapter(new PagerAdapter() {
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
                View page = new View(container.getContext());
                container.addView(page);
                return page;
            }
        });
        // Filled by getTitleView below when the navigator asks for a title per index. This is the
        // only handle the test has on the views the navigator creates.
        final SimplePagerTitleView[] titles = new SimplePagerTitleView[3];
        CommonNavigator navigator = new CommonNavigator(context);
        navigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public IPagerTitleView getTitleView(Context context, int index) {
                titles[index] = new SimplePagerTitleView(context);
                // Gray and red are what the assertions read back as the unselected and selected
                // colours.
                titles[index].setNormalColor(Color.GRAY);
                titles[index].setSelectedColor(Color.RED);
                return titles[index];
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                // No indicator is drawn, so only the title colours are tested.
                return null;
            }
        });
        MagicIndicator indicator = new MagicIndicator(context);
        indicator.setNavigator(navigator);
        // The page is set before bind, so the first assertion requires bind to apply the pager's
        // existing position 1 rather than wait for a page change.
        viewPager.setCurrentItem(1);

        ViewPagerHelper.bind(indicator, viewPager);
        assertEquals(Color.RED, titles[1].getCurrentTextColor());

        // No looper is run between this call and the assertions. The titles must therefore update
        // within setCurrentItem: title 1 goes back to gray and title 2 turns red.
        viewPager.setCurrentItem(2);
        assertEquals(Color.GRAY, titles[1].getCurrentTextColor());
        assertEquals(Color.RED, titles[2].getCurrentTextColor());
    }
}

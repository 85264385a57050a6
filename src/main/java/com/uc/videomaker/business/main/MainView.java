/*
 * Lays out the main screen: a full-size ViewPagerNoScroll driven by the given adapter and page
 * listener, a white 56dp tab bar along the bottom with three equal icon cells, and a 1dp faint
 * divider just above the bar. Tapping a tab marks its icon as selected, resets the others and
 * moves the pager to that page. The page-change events that result reach the listener passed in,
 * which is how MainPresenter learns the current page. The pager is added first, so the tab bar and
 * divider draw over its bottom edge.
 */
package com.uc.videomaker.business.main;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.uc.videomaker.R;
import com.uc.videomaker.common.dimen.DimenValues;
import com.uc.videomaker.common.ui.ViewPagerNoScroll;
import com.uc.videomaker.utils.view.ClickUtils;

public class MainView extends FrameLayout {

    /**
     * Used both for the bar's height and for the divider's bottom margin, so the divider sits
     * exactly on the bar's top edge.
     */
    public static final int TAB_HEIGHT = DimenValues.dp56;

    /**
     * Both arrays are indexed by tab position in the same order as the pager's pages: home,
     * status, personal.
     */
    private int[] normalIcons = new int[] { R.drawable.home_icon_normal, R.drawable.status_icon_normal, R.drawable.personal_icon_normal };
    private int[] selectedIcons = new int[] { R.drawable.home_icon_select, R.drawable.status_icon_select, R.drawable.personal_icon_select };
    private ViewPagerNoScroll viewPager;
    private ImageView[] tabIcons = new ImageView[3];

    MainView(Context context, PagerAdapter adapter, ViewPager.OnPageChangeListener pageChangeListener) {
        super(context);
        setup(adapter, pageChangeListener);
    }

    /**
     * Clicking tab 1 programmatically also updates the icon highlights, which setCurrentItem alone
     * would leave on the old tab.
     */
    void selectStatusTab() {
        viewPager.setCurrentItem(1);
        tabIcons[1].performClick();
    }

    private void setup(PagerAdapter adapter, ViewPager.OnPageChangeListener pageChangeListener) {
        initViewPager(adapter, pageChangeListener);
        addTabs();
        addDivider();
    }

    private void initViewPager(PagerAdapter adapter, ViewPager.OnPageChangeListener pageChangeListener) {
        viewPager = new ViewPagerNoScroll(getContext());
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(pageChangeListener);
        addView(viewPager, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    private void addDivider() {
        View divider = new View(getContext());
        // ARGB color: alpha 0x0d, which is 13/255 or about 5%, over black, giving a faint grey
        // line.
        divider.setBackgroundColor(Color.parseColor("#0d000000"));
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, DimenValues.dp1);
        lp.gravity = Gravity.BOTTOM;
        lp.bottomMargin = TAB_HEIGHT;
        addView(divider, lp);
    }

    private void addTabs() {
        LinearLayout tabs = new LinearLayout(getContext());
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        tabs.setBackgroundColor(Color.WHITE);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, TAB_HEIGHT);
        lp.gravity = Gravity.BOTTOM;
        addView(tabs, lp);
        for (int i = 0; i < tabIcons.length; i++) {
            tabIcons[i] = new ImageView(getContext());
            // Tab 0 starts highlighted to match the pager's initial item 0.
            tabIcons[i].setImageResource(i == 0 ? selectedIcons[i] : normalIcons[i]);
            FrameLayout iconContainer = new FrameLayout(getContext());
            // Zero width with weight 1 gives each of the three cells one third of the bar.
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
            llp.weight = 1;
            tabs.addView(iconContainer, llp);
            LayoutParams lp2 = new LayoutParams(DimenValues.dp32, DimenValues.dp32);
            lp2.gravity = Gravity.CENTER;
            iconContainer.addView(tabIcons[i], lp2);
            final int index = i;
            tabIcons[i].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    for (int j = 0; j < tabIcons.length; j++) {
                        if (j == index) {
                            tabIcons[j].setImageResource(selectedIcons[j]);
                        } else {
                            tabIcons[j].setImageResource(normalIcons[j]);
                        }
                        viewPager.setCurrentItem(index, true);
                    }
                }
            });
            ClickUtils.expandClickArea(tabIcons[i], DimenValues.dp24);
        }
    }

}

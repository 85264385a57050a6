/*
 * Builds a scrolling row of title views from an adapter, with an optional indicator laid over
 * them, and keeps both in step with the pager through onPageScrolled and onPageSelected. A
 * selection marks the titles and then counts as a scroll with zero offset. Each layout records
 * every title's bounds, gives them to the indicator and replays the last position. The row's
 * scroll then follows the point between the current and next titles.
 */
package com.uc.videomaker.widget.indicator.buildins.commonnavigator;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.uc.videomaker.widget.indicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import com.uc.videomaker.widget.indicator.buildins.commonnavigator.abs.IPagerIndicator;
import com.uc.videomaker.widget.indicator.buildins.commonnavigator.abs.IPagerTitleView;

import java.util.ArrayList;
import java.util.List;

/**
 * A horizontally scrolling row of the adapter's titles with its indicator laid over them. The
 * selected title is scrolled to scrollPivotX of the navigator's width.
 */
public class CommonNavigator extends FrameLayout {
    private HorizontalScrollView scrollView;
    private LinearLayout titleContainer;
    private IPagerIndicator indicator;
    /**
     * Fraction of the navigator's width where that point lands: 0.5 centres it, and 0 puts it at
     * the left edge.
     */
    private float scrollPivotX = 0.5f;
    /**
     * Bounds in the row's coordinates by title index, refilled on every layout.
     */
    private final List<Rect> titleBounds = new ArrayList<>();
    /**
     * Last position and offset, kept so they can be replayed once layout gives bounds.
     */
    private int position;
    private float positionOffset;

    public CommonNavigator(Context context) {
        super(context);
    }

    public void setScrollPivotX(float scrollPivotX) {
        this.scrollPivotX = scrollPivotX;
    }

    /**
     * Builds the titles and the indicator from the adapter at once.
     */
    public void setAdapter(CommonNavigatorAdapter adapter) {
        // Drops any earlier scroll view, so setting an adapter again rebuilds everything.
        removeAllViews();
        scrollView = new HorizontalScrollView(getContext());
        scrollView.setHorizontalScrollBarEnabled(false);
        // Titles and indicator share one FrameLayout, so the indicator, added after them, draws
        // over the titles in the same coordinates.
        FrameLayout row = new FrameLayout(getContext());
        titleContainer = new LinearLayout(getContext());
        row.addView(titleContainer, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each title must be a View that implements IPagerTitleView; both this cast and the
            // one in onPageSelected depend on it.
            titleContainer.addView((View) adapter.getTitleView(getContext(), i),
                    new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        indicator = adapter.getIndicator(getContext());
        // A null indicator is allowed, and the row then shows only titles.
        if (indicator != null) {
            row.addView((View) indicator, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }
        scrollView.addView(row, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        addView(scrollView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Marks the title at the last known position on the new titles.
        onPageSelected(position);
    }

    public void onPageScrolled(int position, float positionOffset) {
        this.position = position;
        this.positionOffset = positionOffset;
        if (indicator != null) {
            indicator.onPageScrolled(position, positionOffset);
        }
        scrollToPosition();
    }

    public void onPageSelected(int index) {
        // Before any adapter is set there are no titles to mark.
        if (titleContainer == null) {
            return;
        }
        for (int i = 0; i < titleContainer.getChildCount(); i++) {
            IPagerTitleView title = (IPagerTitleView) titleContainer.getChildAt(i);
            if (i == index) {
                title.onSelected();
            } else {
                title.onDeselected();
            }
        }
        // Zero offset settles the indicator and the scroll on index.
        onPageScrolled(index, 0);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Super lays out the children first, so the titles' edges are final when read.
        super.onLayout(changed, left, top, right, bottom);
        if (titleContainer == null) {
            return;
        }
        // Cleared and refilled in place because LinePagerIndicator keeps a reference to this very
        // list.
        titleBounds.clear();
        for (int i = 0; i < titleContainer.getChildCount(); i++) {
            View title = titleContainer.getChildAt(i);
            titleBounds.add(new Rect(title.getLeft(), title.getTop(), title.getRight(), title.getBottom()));
        }
        if (indicator != null) {
            indicator.setTitleBounds(titleBounds);
        }
        // Scrolls that came before the first layout had no bounds to use, so the stored position
        // is applied again.
        onPageScrolled(position, positionOffset);
    }

    private void scrollToPosition() {
        if (titleBounds.isEmpty()) {
            return;
        }
        // Both indexes are clamped to the last title, so on the last tab current and next match
        // and the offset has no effect.
        Rect current = titleBounds.get(Math.min(position, titleBounds.size() - 1));
        Rect next = titleBounds.get(Math.min(position + 1, titleBounds.size() - 1));
        // Blends the two centres: centres 100 and 300 at offset 0.25 give 150.
        float centerX = current.exactCenterX() + (next.exactCenterX() - current.exactCenterX()) * positionOffset;
        // Width 400, pivot 0.5 and centre 150 give scrollTo(-50), which HorizontalScrollView
        // clamps to its scroll range.
        scrollView.scrollTo((int) (centerX - scrollView.getWidth() * scrollPivotX), 0);
    }
}

package com.uc.videomaker.widget.indicator.buildins.commonnavigator.abs;

import android.graphics.Rect;

import java.util.List;

/**
 * Draws under the titles; implementations are Views laid over the title row.
 */
public interface IPagerIndicator {

    /**
     * The bounds of each title in the title row, by tab index.
     */
    void setTitleBounds(List<Rect> titleBounds);

    /**
     * positionOffset runs from 0 (on the tab at position) to 1 (on the next tab).
     */
    void onPageScrolled(int position, float positionOffset);
}

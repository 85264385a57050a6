/*
 * A centred, single-line text tab with 10 dp side padding that switches its text colour when the
 * navigator marks it selected or deselected.
 */
package com.uc.videomaker.widget.indicator.buildins.commonnavigator.titles;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.uc.videomaker.utils.screen.ScreenUtils;
import com.uc.videomaker.widget.indicator.buildins.commonnavigator.abs.IPagerTitleView;

/**
 * A text title shown in the normal colour, or the selected colour while its tab is selected.
 */
public class SimplePagerTitleView extends TextView implements IPagerTitleView {
    private int normalColor;
    private int selectedColor;

    public SimplePagerTitleView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setSingleLine();
        // dpToPx rounds, so at density 1.5 this is 15 px on each side.
        int padding = ScreenUtils.dpToPx(context, 10);
        setPadding(padding, 0, padding, 0);
    }

    public void setNormalColor(int normalColor) {
        this.normalColor = normalColor;
        // Applied at once, so the title shows the normal colour before any selection.
        setTextColor(normalColor);
    }

    public void setSelectedColor(int selectedColor) {
        // Only stored; it shows on the next onSelected.
        this.selectedColor = selectedColor;
    }

    @Override
    public void onSelected() {
        setTextColor(selectedColor);
    }

    @Override
    public void onDeselected() {
        setTextColor(normalColor);
    }
}

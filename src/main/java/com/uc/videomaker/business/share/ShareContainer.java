/*
 * Lays out the share screen as a dark vertical column: a fixed-height title bar, a middle area
 * that takes all remaining height, and a fixed-height share panel at the bottom. Each part is a
 * ViewProvider, and the middle slot receives either a video player or an image gallery.
 */
package com.uc.videomaker.business.share;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.uc.videomaker.base.holder.ViewProvider;
import com.uc.videomaker.common.dimen.DimenValues;

public class ShareContainer extends LinearLayout {
    public ShareContainer(Context context, ViewProvider titleBar, ViewProvider videoPlayer, ViewProvider selectPanel) {
        super(context);

        layoutChildren(titleBar, videoPlayer, selectPanel);
    }

    private void layoutChildren(ViewProvider titleBar, ViewProvider videoPlayer, ViewProvider selectPanel) {
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(Color.parseColor("#191B25"));

        addView(titleBar.getView(), ViewGroup.LayoutParams.MATCH_PARENT, DimenValues.dp56);

        // Zero height with weight 1 lets the middle view take whatever height the two fixed bars
        // leave.
        LayoutParams videoPlayerLayoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        videoPlayerLayoutParams.weight = 1;
        addView(videoPlayer.getView(), videoPlayerLayoutParams);

        LayoutParams selectPanelLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, DimenValues.sharePanelHeight);
        addView(selectPanel.getView(), selectPanelLayoutParams);
    }
}

/*
 * Arranges the image maker's four sections top to bottom: the toolbar, the content area, the
 * thumbnail strip and the motto view. They sit in a vertical LinearLayout that fills this
 * FrameLayout. Only the content area is flexible; the other three have fixed heights. Using a
 * FrameLayout as the root lets another view be added later and drawn above the whole panel.
 */
package com.uc.videomaker.business.imagemaker;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.uc.videomaker.base.holder.ViewProvider;
import com.uc.videomaker.common.dimen.DimenValues;

class ImageMakerPanelLayout extends FrameLayout {

    public ImageMakerPanelLayout(Context context, ViewProvider toolbar, ViewProvider contentView, ViewProvider thumbnailView, ViewProvider mottoView) {
        super(context);
        layoutPanels(toolbar, contentView, thumbnailView, mottoView);
    }

    private void layoutPanels(ViewProvider toolbar, ViewProvider contentView, ViewProvider thumbnailView, ViewProvider mottoView) {
        LinearLayout layoutpanel = new LinearLayout(getContext());
        layoutpanel.setOrientation(LinearLayout.VERTICAL);
        // At construction this panel is the FrameLayout's only child. ImageMakerView later adds
        // the edit page as a second child, which is drawn on top of it.
        addView(layoutpanel, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutpanel.setBackgroundColor(Color.parseColor("#191B25"));

        // toolbar
        layoutpanel.addView(toolbar.getView(), LayoutParams.MATCH_PARENT, DimenValues.dp56);

        // content
        LinearLayout.LayoutParams contentViewParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
        // Height 0 with weight 1 gives the content view all the vertical space left after the
        // toolbar, the thumbnail strip and the motto view take their fixed heights.
        contentViewParams.weight = 1;
        layoutpanel.addView(contentView.getView(), contentViewParams);

        // thumbnail
        LinearLayout.LayoutParams thumbnailViewParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, DimenValues.dp40);
        // Equal margins on all four sides keep the thumbnail strip apart from the content above,
        // the motto below and the screen edges.
        thumbnailViewParams.leftMargin = thumbnailViewParams.rightMargin = thumbnailViewParams.topMargin = thumbnailViewParams.bottomMargin = DimenValues.dp16;
        layoutpanel.addView(thumbnailView.getView(), thumbnailViewParams);

        // motto
        LinearLayout.LayoutParams mottoViewParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, DimenValues.dp78);
        mottoViewParams.gravity = Gravity.CENTER_HORIZONTAL;
        layoutpanel.addView(mottoView.getView(), mottoViewParams);
    }
}

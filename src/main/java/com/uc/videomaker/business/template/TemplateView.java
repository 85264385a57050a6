/*
 * Root view of the template screen. A FrameLayout stacks the panels so that views added later draw
 * on top. The video panel takes an 80dp strip at the top. The preview sits centred below it with a
 * 9:16 shape, and the image panel is pinned to the bottom. The info panel covers everything, and
 * the download panel covers all but the top strip.
 */
package com.uc.videomaker.business.template;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.uc.videomaker.base.holder.ViewProvider;
import com.uc.videomaker.business.template.preview.PreviewView;
import com.uc.videomaker.utils.screen.ScreenUtils;

import static com.uc.videomaker.common.dimen.DimenValues.dp16;
import static com.uc.videomaker.common.dimen.DimenValues.dp80;
import static com.uc.videomaker.common.dimen.DimenValues.previewBottomSpace;

public class TemplateView extends FrameLayout {

    public TemplateView(Context context, ViewProvider videoPanel, ViewProvider previewPanel,
                        ViewProvider imagePanel,ViewProvider infoPanel, ViewProvider downloadPanel) {
        super(context);
        setBackgroundColor(Color.parseColor("#191B25"));
        buildLayout(videoPanel, previewPanel, imagePanel, infoPanel, downloadPanel);
    }

    private void buildLayout(ViewProvider videoPanel, ViewProvider previewPanel,
                             ViewProvider imagePanel, ViewProvider infoPanel, ViewProvider downloadPanel) {
        FrameLayout.LayoutParams layoutParams;

        layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, dp80);
        layoutParams.leftMargin = dp16;
        layoutParams.rightMargin = dp16;
        addView(videoPanel.getView(), layoutParams);

        // Preview keeps a 9:16 aspect ratio
        int previewHeight = ScreenUtils.getScreenHeight() - previewBottomSpace - dp80;
        int previewWidth = previewHeight * 9 / 16;
        layoutParams = new LayoutParams(previewWidth, previewHeight);
        // This margin places the preview just under the dp80 video strip.
        layoutParams.topMargin = dp80;
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        addView(previewPanel.getView(), layoutParams);

        // The preview's view must be a PreviewView, or the cast in updatePreviewSize throws
        // ClassCastException.
        updatePreviewSize(previewPanel, previewWidth, previewHeight);

        layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(dp16, dp16, dp16, dp16);
        layoutParams.gravity = Gravity.BOTTOM;
        addView(imagePanel.getView(), layoutParams);

        // The info panel is added after the image panel, so it fills the whole view on top of it.
        addView(infoPanel.getView(), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // Added last so it draws above everything, with a dp80 top margin that leaves the video
        // strip visible.
        layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams.topMargin = dp80;
        addView(downloadPanel.getView(), layoutParams);
    }

    private void updatePreviewSize(ViewProvider previewPanel, int width, int height) {
        PreviewView previewView = (PreviewView) previewPanel.getView();
        previewView.setMaxSize(width, height);
    }

}

/*
 * Coordinates the image maker screen. It creates the toolbar, content page, thumbnail strip, motto
 * page and edit page, and hands the first four to ImageMakerPanelLayout. It acts as the listener
 * for all of them: thumbnail picks, motto picks and edited bubble text are all routed into the
 * content page. The edit page is shown by adding it on top of the panel and hidden by removing it.
 * Save on the toolbar leads to the images being exported and the share screen being opened.
 */
package com.uc.videomaker.business.imagemaker;

import android.content.Context;
import android.view.View;

import com.uc.videomaker.base.BasePresenter;
import com.uc.videomaker.business.imagemaker.content.ImageMakerContentView;
import com.uc.videomaker.business.imagemaker.content.ImageMakerPage;
import com.uc.videomaker.business.imagemaker.content.bubble.BubbleContainer;
import com.uc.videomaker.business.imagemaker.content.bubble.BubbleInfo;
import com.uc.videomaker.business.imagemaker.edit.ImageMakerEditContainer;
import com.uc.videomaker.business.imagemaker.edit.ImageMakerEditPage;
import com.uc.videomaker.business.imagemaker.motto.ImageMakerMottoPage;
import com.uc.videomaker.business.imagemaker.thumbnail.ImageMakerThumbnailPresenter;
import com.uc.videomaker.business.imagemaker.toolbar.ToolbarView;
import com.uc.videomaker.common.navigation.ActivityLauncher;

import java.util.List;

public class ImageMakerView extends BasePresenter implements ToolbarView.ToolbarHost,
        BubbleContainer.BubbleEditListener, ImageMakerEditContainer.EditContainerListener,
        ImageMakerMottoPage.MottoPageListener, ImageMakerThumbnailPresenter.ThumbnailListener {

    /**
     * Attached to the panel only while a bubble is being edited. Whether it currently has a parent
     * is how closeEditIfShowing tells that it is showing.
     */
    private ImageMakerEditPage editView;
    private ImageMakerPanelLayout panelLayout;

    private ImageMakerThumbnailPresenter thumbnailView;
    private ImageMakerPage contentView;
    private ToolbarView toolbar;
    private ImageMakerMottoPage mottoView;

    public ImageMakerView(Context context, List<String> imageUrlList) {
        super(context);
        toolbar = new ToolbarView(context, this);
        contentView = new ImageMakerPage(context, imageUrlList, this);
        thumbnailView = new ImageMakerThumbnailPresenter(context, imageUrlList, this);
        mottoView = new ImageMakerMottoPage(context, this);
        editView = new ImageMakerEditPage(context, this);
        // Built last because its constructor calls getView on the four section presenters created
        // above.
        panelLayout = new ImageMakerPanelLayout(context, toolbar, contentView, thumbnailView, mottoView);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        toolbar.onCreate();
        contentView.onCreate();
        thumbnailView.onCreate();
        mottoView.onCreate();
    }

    @Override
    public void onResume() {
        super.onResume();
        toolbar.onResume();
        contentView.onResume();
        thumbnailView.onResume();
        mottoView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        toolbar.onPause();
        contentView.onPause();
        thumbnailView.onPause();
        mottoView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        toolbar.onDestroy();
        contentView.onDestroy();
        thumbnailView.onDestroy();
        mottoView.onDestroy();
    }

    @Override
    public View getView() {
        return panelLayout;
    }

    /**
     * Returns true when it used up the back press by removing the overlay. Returns false when the
     * edit page was not attached.
     */
    public boolean closeEditIfShowing() {
        if (editView.getView().getParent() != null) {
            panelLayout.removeView(editView.getView());
            return true;
        }
        return false;
    }

    /**
     * A thumbnail pick moves the content page to the same position.
     */
    @Override
    public void onSelected(int position) {
        contentView.setCurrentItem(position);
    }

    /**
     * A picked motto replaces the copy text, the same target that bubble id 1 edits.
     */
    @Override
    public void onMottoPicked(String motto) {
        contentView.setCopyText(motto);
    }

    @Override
    public void onBack() {
        panelLayout.removeView(editView.getView());
    }

    /**
     * The overlay is removed first, then the text is routed by bubble id: 1 sets the copy text and
     * 2 sets the name text. Any other id, for example 3, throws after the overlay is already gone.
     */
    @Override
    public void onConfirm(int id, String text) {
        panelLayout.removeView(editView.getView());
        if (id == 1) {
            contentView.setCopyText(text);
        } else if (id == 2) {
            contentView.setNameText(text);
        } else {
            throw new RuntimeException("bubble id not handled");
        }
    }

    /**
     * Adding the edit page to the FrameLayout panel places it over everything else. Calling this
     * while it is still attached would throw, because an Android view can have only one parent.
     */
    @Override
    public void onEdit(BubbleInfo info) {
        editView.show(info.type, info.text, info.placeholder);
        panelLayout.addView(editView.getView());
    }

    /**
     * The toolbar calls this right after showing its loading dialog. The dialog is dismissed and
     * the share screen opened only when the exported path list arrives.
     */
    @Override
    public void hideProgress() {
        contentView.exportImages(new ImageMakerContentView.OnImagesExportedListener() {
            @Override
            public void onImagesExported(List<String> pathList) {
                toolbar.hideProgress();
                ActivityLauncher.openShareImages(context, pathList);
            }
        });
    }
}

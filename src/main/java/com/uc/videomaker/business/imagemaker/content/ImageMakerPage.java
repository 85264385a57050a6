/*
 * A presenter that assembles the image maker. It builds one ContentItem per image path, wraps them
 * in a BubblePagerAdapter with the caller's edit listener, and exposes the resulting content view.
 * Its public methods only delegate to that view, so page switching, text edits and export all act
 * on the same pager.
 */
package com.uc.videomaker.business.imagemaker.content;

import android.content.Context;
import android.view.View;

import com.uc.videomaker.base.BasePresenter;
import com.uc.videomaker.business.imagemaker.content.bubble.BubbleContainer;

import java.util.List;

/**
 * Imagemaker 内容部分, 连接数据、adapter与视图
 */
public class ImageMakerPage extends BasePresenter {

    private ImageMakerContentView contentView;

    public ImageMakerPage(Context context, List<String> images, BubbleContainer.BubbleEditListener listener) {
        super(context);

        BubbleItemFactory factory = new BubbleItemFactory();
        // The adapter has to exist before the view, since the view sets its offscreen limit from
        // the adapter's count.
        BubblePagerAdapter adapter = new BubblePagerAdapter(factory.buildItems(images), listener);
        contentView = new ImageMakerContentView(context, adapter);
    }

    @Override
    public View getContentView() {
        return contentView;
    }

    public void setCurrentItem(int item) {
        contentView.setCurrentItem(item);
    }

    public void setCopyText(String copyText) {
        contentView.setCopyText(copyText);
    }

    public void setNameText(String nameText) {
        contentView.setNameText(nameText);
    }

    public void exportImages(ImageMakerContentView.OnImagesExportedListener listener) {
        contentView.exportImages(listener);
    }

}

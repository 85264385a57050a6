/*
 * Hosts a non-scrolling pager of BubbleContainer pages with 16dp margins and forwards text edits
 * to the page currently shown. Export runs in a background task. Each page is rendered with its
 * bubbles to a bitmap, written into the media directory, and its path collected. A further
 * background task writes the same bitmap under the DCIM directory and queues it for the media
 * scanner. The collected paths reach the listener through the task's result callback.
 */
package com.uc.videomaker.business.imagemaker.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.widget.FrameLayout;

import com.uc.videomaker.business.imagemaker.content.bubble.BubbleContainer;
import com.uc.videomaker.common.device.PathConfig;
import com.uc.videomaker.common.dimen.DimenValues;
import com.uc.videomaker.common.media.MediaScanner;
import com.uc.videomaker.common.ui.ViewPagerNoScroll;
import com.uc.videomaker.utils.image.BitmapUtils;
import com.uc.videomaker.utils.concurrent.task.BackgroundTask;
import com.uc.videomaker.utils.concurrent.task.ResultCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Imagemaker 视图部分
 */
public class ImageMakerContentView extends FrameLayout {

    private ViewPagerNoScroll viewPager;

    public ImageMakerContentView(Context context, PagerAdapter pagerAdapter) {
        super(context);
        initViewPager(pagerAdapter);
    }

    void setCurrentItem(int item) {
        viewPager.setCurrentItem(item);
    }

    void setCopyText(String copyText) {
        // 获取当前viewpager的角标索引
        int currentIndex = viewPager.getCurrentItem();
        // 对当前页的文案气泡设置文字
        ((BubbleContainer) viewPager.getChildAt(currentIndex)).setCopyText(copyText);
    }

    void setNameText(String nameText) {
        // 获取当前viewpager的角标索引
        int currentIndex = viewPager.getCurrentItem();
        // 对当前页的名字气泡设置文字
        ((BubbleContainer) viewPager.getChildAt(currentIndex)).setNameText(nameText);
    }

    void exportImages(final OnImagesExportedListener listener) {
        BackgroundTask.builder(new BackgroundTask() {
            @Override
            protected Object doInBackground() {
                return exportAll();
            }

            protected List<String> exportAll() {
                List<String> result = new ArrayList<>();

                // This loops over the pager's attached children, not the adapter's items, so only
                // instantiated pages are exported. The offscreen limit set in initViewPager keeps
                // them all attached.
                for (int i = 0; i < viewPager.getChildCount(); i++) {
                    BubbleContainer container = (BubbleContainer) viewPager.getChildAt(i);
                    Bitmap bitmap = container.getMakeImage();

                    // The name is a prefix plus the current time in milliseconds. The same
                    // filename is reused below for the DCIM copy.
                    String filename = PathConfig.getFileNamePrefix() + System.currentTimeMillis()
                            + ".png";
                    String path = PathConfig.getMediaDir() + filename;
                    BitmapUtils.save(bitmap, path);
                    result.add(path);

                    // The DCIM copy is saved in its own background task and registered as a PNG
                    // with the media scanner. The returned list holds only the media-directory
                    // paths.
                    saveBitmap(bitmap, filename);
                }

                return result;
            }
        }).setCallback(new ResultCallback<List<String>>() {
            @Override
            public void onResult(List<String> result) {
                listener.onImagesExported(result);
            }
        }).build().execute();
    }

    private void initViewPager(PagerAdapter adapter) {
        viewPager = new ViewPagerNoScroll(getContext());
        viewPager.setAdapter(adapter);
        // A limit of count minus one keeps every page attached at once. For example, three images
        // give a limit of two, so pages 0 to 2 all stay children of the pager.
        viewPager.setOffscreenPageLimit(adapter.getCount() - 1);
        LayoutParams lp = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT
        );
        lp.leftMargin = lp.rightMargin = DimenValues.dp16;
        lp.topMargin = lp.bottomMargin = DimenValues.dp16;
        addView(viewPager, lp);
    }

    private void saveBitmap(final Bitmap bitmap, final String fileName) {
        BackgroundTask.create(new Runnable() {
            @Override
            public void run() {
                String path = PathConfig.getDcimDir() + fileName;
                BitmapUtils.save(bitmap, path);
                MediaScanner.queuePngInsert(path);
            }
        }).execute();
    }

    public interface OnImagesExportedListener {
        void onImagesExported(List<String> paths);
    }
}

/*
 * Startup task that refreshes MediaScanner's image cache, declared as depending on
 * media_scan_task, which runs MediaScanner.scanLocalMedia.
 */
package com.uc.videomaker.business.init.task;

import com.uc.videomaker.common.media.MediaScanner;
import com.uc.videomaker.common.startup.DependentTask;

import java.util.ArrayList;
import java.util.List;

/**
 * 加载全部图片缓存
 */
public class ImageQueryTask extends DependentTask {

    public ImageQueryTask(String name) {
        super(name);
    }

    @Override
    public List<String> getDependencies() {
        // This string must match the name InitTasks gives MediaScanTask, or the dependency is not
        // matched.
        List<String> names = new ArrayList<>();
        names.add("media_scan_task");
        return names;
    }

    @Override
    public void execute() {
        MediaScanner.refreshImageCache();
    }
}

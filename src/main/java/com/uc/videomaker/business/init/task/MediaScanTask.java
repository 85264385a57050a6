/*
 * Startup task that runs MediaScanner.scanLocalMedia; ImageQueryTask names it as its prerequisite.
 */
package com.uc.videomaker.business.init.task;

import com.uc.videomaker.common.media.MediaScanner;
import com.uc.videomaker.common.startup.BaseTask;

public class MediaScanTask extends BaseTask {

    public MediaScanTask(String name) {
        super(name);
    }

    @Override
    public void execute() {
        MediaScanner.scanLocalMedia();
    }
}

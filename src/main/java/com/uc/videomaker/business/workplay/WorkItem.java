/*
 * Holds the size and file path of one finished work. It deletes that path through
 * FileUtils.deleteRecursively on a BackgroundTask, so a caller such as a dialog click handler
 * returns without waiting for the delete.
 */
package com.uc.videomaker.business.workplay;

import com.uc.videomaker.utils.files.FileUtils;
import com.uc.videomaker.utils.concurrent.task.BackgroundTask;

public class WorkItem {

    private int width;
    private int height;
    private String filePath;

    public WorkItem(int width, int height, String filePath) {
        this.width = width;
        this.height = height;
        this.filePath = filePath;
    }


    public String getFilePath() {
        return filePath;
    }

    public void deleteFileAsync() {
        BackgroundTask.create(new Runnable() {
            @Override
            public void run() {
                FileUtils.deleteRecursively(filePath);
            }
        }).execute();
    }
}

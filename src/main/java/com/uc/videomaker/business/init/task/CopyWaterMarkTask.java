/*
 * Startup task that copies the bundled watermark asset folder into app storage, declared as
 * depending on the application init task.
 */
package com.uc.videomaker.business.init.task;

import android.content.Context;

import com.uc.videomaker.base.VideoMakerApplication;
import com.uc.videomaker.common.device.PathConfig;
import com.uc.videomaker.common.startup.DependentTask;
import com.uc.videomaker.utils.files.AssetUtils;

import java.util.ArrayList;
import java.util.List;

public class CopyWaterMarkTask extends DependentTask {

    public CopyWaterMarkTask(String name) {
        super(name);
    }

    @Override
    public List<String> getDependencies() {
        // Names AppInitTask's task, which calls PathConfig.init before this task reads
        // PathConfig.getBaseFileDir.
        List<String> names = new ArrayList<>();
        names.add("all_application_init_task");
        return names;
    }

    @Override
    public void execute() {
        Context context = VideoMakerApplication.getContext();
        // The folder name is appended without a separator, so getBaseFileDir must end with one;
        // for example, /data/files/ gives /data/files/watermark.
        String waterMarkDir = PathConfig.getBaseFileDir() + "watermark";
        AssetUtils.copyAssetDir(context.getAssets(), "watermark", waterMarkDir);
    }
}

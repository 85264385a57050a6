/*
 * Builds one shared instance of each startup task when the class loads. Each task gets the string
 * name that dependent tasks use to refer to it.
 */
package com.uc.videomaker.business.init;

import com.uc.videomaker.business.init.task.AppInitTask;
import com.uc.videomaker.business.init.task.CopyWaterMarkTask;
import com.uc.videomaker.business.init.task.ImageQueryTask;
import com.uc.videomaker.business.init.task.LoadLibTask;
import com.uc.videomaker.business.init.task.MackLogInitTask;
import com.uc.videomaker.business.init.task.MediaScanTask;
import com.uc.videomaker.common.startup.BaseTask;
import com.uc.videomaker.common.startup.DependentTask;

public class InitTasks {
    /**
     * Constructed with all_application_init_task, the name that CopyWaterMarkTask and
     * MackLogInitTask return from getDependencies, so change all three together.
     */
    public static BaseTask applicationInitTask;
    public static BaseTask mediaScanTask;
    /**
     * Typed as DependentTask because its getDependencies returns media_scan_task, the name given
     * to mediaScanTask.
     */
    public static DependentTask imageQueryTask;
    public static DependentTask copyWaterMarkTask;
    public static BaseTask loadLibTask;
    public static DependentTask mackLogInitTask;

    static {
        applicationInitTask = new AppInitTask("all_application_init_task");
        mediaScanTask = new MediaScanTask("media_scan_task");
        imageQueryTask = new ImageQueryTask("image_query_task");
        copyWaterMarkTask = new CopyWaterMarkTask("copy_water_mark_task");
        loadLibTask = new LoadLibTask("load_lib_task");
        mackLogInitTask = new MackLogInitTask("mack_log_init_task");
    }
}

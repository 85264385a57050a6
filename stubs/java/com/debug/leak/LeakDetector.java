package com.debug.leak;

import android.app.Application;
import android.content.Context;

/**
 * Stand-in for a debug-only leak detection tool (served by no registry): the calls AppInitTask
 * makes, detecting nothing.
 */
public class LeakDetector {

    public static boolean isInAnalyzerProcess(Context context) {
        return false;
    }

    public static void install(Application application) {
    }
}

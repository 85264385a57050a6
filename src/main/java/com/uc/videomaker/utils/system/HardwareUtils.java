/*
 * Probes the device: whether an su file exists in any PATH directory, and how many CPU cores sysfs
 * lists, cached after the first count.
 */
package com.uc.videomaker.utils.system;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

public class HardwareUtils {
    public static boolean hasSuBinary() {
        // A PATH such as /sbin:/system/bin leads to checks of /sbin/su and then /system/bin/su,
        // stopping at the first one found.
        String[] pathDirs = System.getenv("PATH").split("\\:");
        for (int k = 0; k < pathDirs.length; k++) {
            String su = pathDirs[k] + File.separator + "su";
            if (new File(su).exists()) {
                return true;
            }
        }
        return false;
    }


    private static int cpuCount;
    public static int getCpuCoreCount() {
        if (cpuCount>0) {
            return cpuCount;
        }
        try {
            final class CpuDirFilter implements FileFilter {
                @Override
                public boolean accept(File pathname) {
                    try {
                        // Matches cpu0, cpu12 and so on but not cpufreq or cpuidle, so entries
                        // cpu0 through cpu7 give 8.
                        if (Pattern.matches("cpu[0-9]+", pathname.getName())) {
                            return true;
                        }
                    } catch (Throwable th) {
                        com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(th);
                    }
                    return false;
                }
            }
            File dir = new File("/sys/devices/system/cpu/");
            //通过过滤得到符合格式的cpu核数
            File[] files = dir.listFiles(new CpuDirFilter());
            if (files != null) {
                cpuCount = files.length;
            }
        } catch (Throwable th){
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(th);
        }
        // Any failure or empty listing falls back to 1, so callers always get at least one.
        if (cpuCount<1) {
            cpuCount = 1;
        }
        return cpuCount;
    }
}

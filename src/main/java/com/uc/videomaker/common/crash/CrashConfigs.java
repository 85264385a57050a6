/*
 * Builds the fixed settings and version info that the crash SDK is created with. It also keeps a
 * stored flag about loading the native crash library in preferences, and detects first launch by
 * creating a marker file. CrashReporter is the caller of every method here.
 */
package com.uc.videomaker.common.crash;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.uc.crashsdk.export.CustomInfo;
import com.uc.crashsdk.export.VersionInfo;
import com.uc.videomaker.base.VideoMakerApplication;
import com.uc.videomaker.common.device.PathConfig;
import com.uc.videomaker.utils.prefs.PreferenceUtils;

import java.io.File;
import java.io.IOException;

class CrashConfigs {
    static CustomInfo createCustomInfo() {
        final CustomInfo customInfo = new CustomInfo();
        customInfo.mAppId = "YOUR_CRASH_APP_ID";
        customInfo.mEnableStatReport = true;
        customInfo.mPrintStackInfos = false;
        customInfo.mCrashLogsFolderName = "videomaker_crash";
        customInfo.mUploadUcebuCrashLog = true;
        customInfo.mBackupLogs = false;
        customInfo.mZipLog = true;
        customInfo.mOverrideLibcMalloc = false;
        customInfo.mDebug = false;
        customInfo.mIsInternational = true;
        return customInfo;
    }

    static VersionInfo createVersionInfo() {
        final VersionInfo versionInfo = new VersionInfo();
        versionInfo.mVersion = "0.2.0.0";
        versionInfo.mSubVersion = "debug";
        versionInfo.mBuildId = "190525205759";
        return versionInfo;
    }

    /**
     * Writes the flag under crash_lib_load_result. CrashReporter stores true after loading the
     * native library throws.
     */
    static void saveLoadResult(boolean result) {
        PreferenceUtils.put(VideoMakerApplication.getAppContext(), "crash_lib_load_result", result);
    }

    /**
     * Reads the same key and gives false when nothing was ever stored.
     */
    static boolean isCrashLibLoaded() {
        return PreferenceUtils.get(VideoMakerApplication.getAppContext(), "crash_lib_load_result", false);
    }

    static boolean isFirstLaunch() {
        // The path is built by plain string joining, so the marker lands inside the private dir
        // only if getPrivateFileDir ends with a separator.
        String hasStartedTag = PathConfig.getPrivateFileDir() + "HasStarted";
        File hasStartedFile = new File(hasStartedTag);
        boolean isFirstLaunch = false;

        if (!hasStartedFile.exists()) {
            isFirstLaunch = true;

            try {
                // Once the marker exists, later calls return false. If creation throws
                // IOException, the error is printed and the next call reports a first launch
                // again.
                hasStartedFile.createNewFile();

            } catch (IOException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }

        return isFirstLaunch;
    }
}

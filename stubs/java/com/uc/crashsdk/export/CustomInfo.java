package com.uc.crashsdk.export;

/**
 * Stand-in for the native crash SDK's settings (see CrashApi): the fields CrashConfigs sets.
 */
public class CustomInfo {
    public String mAppId;
    public boolean mEnableStatReport;
    public boolean mPrintStackInfos;
    public String mCrashLogsFolderName;
    public boolean mUploadUcebuCrashLog;
    public boolean mBackupLogs;
    public boolean mZipLog;
    public boolean mOverrideLibcMalloc;
    public boolean mDebug;
    public boolean mIsInternational;
}

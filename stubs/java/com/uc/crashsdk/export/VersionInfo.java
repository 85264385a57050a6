package com.uc.crashsdk.export;

/**
 * Stand-in for the native crash SDK's version record (see CrashApi): the fields CrashConfigs sets.
 */
public class VersionInfo {
    public String mVersion;
    public String mSubVersion;
    public String mBuildId;
}

/*
 * Captures app and device identifiers at start-up and caches each under a fixed key through
 * PreferenceUtils, so the getters are plain preference lookups with defaults. init runs the savers
 * in sequence. Most savers write only a non-empty value, so a failed or empty source keeps
 * whatever an earlier run stored, or the getter's default. Before init has run, every getter
 * returns its default.
 */
package com.uc.videomaker.common.device;

import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.uc.videomaker.base.VideoMakerApplication;
import com.uc.videomaker.utils.files.AssetUtils;
import com.uc.videomaker.utils.prefs.PreferenceUtils;

import java.util.UUID;

public class DeviceInfo {

    /**
     * PathConfig.init reads this switch to decide whether to log the resolved directories; nothing
     * in this class reads it.
     */
    public static boolean debug = false;
    /**
     * Every step runs on every call, so most values are refreshed on each start; only the client
     * id is kept once it has been set.
     */
    public static void init() {
        saveAppVersion();
        loadAppIdFile();
        saveUtdid();
        saveAndroidId();
        saveGaid();
        saveClientId();
    }

    public static String getAppVer() {
        // Falls back to 1.01 until saveAppVersion has stored the installed package's version name.
        return PreferenceUtils.getString(VideoMakerApplication.getContext(), "appver", "1.01");
    }

    public static String getAppId() {
        // The default applies unless appid.txt in the assets has held non-empty text on some init
        // run.
        return PreferenceUtils.getString(VideoMakerApplication.getContext(), "appid", "com.uc.videomaker.app.website");
    }

    public static String getGaid() {
        return PreferenceUtils.getString(VideoMakerApplication.getContext(), "gaid", "");
    }

    public static String getAndroidId() {
        return PreferenceUtils.getString(VideoMakerApplication.getContext(), "android_id", "");
    }

    public static String getUtdid() {
        return PreferenceUtils.getString(VideoMakerApplication.getContext(), "utdid", "");
    }

    public static String getClientId() {
        // Empty until the first init; after that it is a random UUID that stays fixed as long as
        // the stored preferences survive.
        return PreferenceUtils.getString(VideoMakerApplication.getContext(), "client_id", "");
    }

    private static void saveAppVersion() {
        try {
            // Flag 0 asks for no extra package details, since only versionName is used; a lookup
            // failure is printed and leaves the earlier stored version in place.
            PackageInfo pi = VideoMakerApplication.getContext().getPackageManager().getPackageInfo(VideoMakerApplication.getContext().getPackageName(), 0);
            PreferenceUtils.putString(VideoMakerApplication.getContext(), "appver", pi.versionName);
        } catch (Exception e) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
    }

    private static void loadAppIdFile() {
        // The asset text is stored exactly as read, without trimming; a missing or empty file
        // leaves the previous or default app id.
        String appid = AssetUtils.readAssetText(VideoMakerApplication.getContext(), "appid.txt");
        if (!TextUtils.isEmpty(appid)) {
            PreferenceUtils.putString(VideoMakerApplication.getContext(), "appid", appid);
        }
    }

    private static void saveGaid() {
        try {
            // The Google Play services advertising id lookup blocks, and throws when called on the
            // main thread or when Play services is unavailable; any such exception is caught
            // below.
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(VideoMakerApplication.getContext());//GoogleAdInfo
            if (!TextUtils.isEmpty(adInfo.getId())) {
                PreferenceUtils.putString(VideoMakerApplication.getContext(), "gaid", adInfo.getId());
            }
        } catch (Exception e) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
    }

    private static void saveClientId() {
        // A UUID is generated only when nothing is stored, so a second start reads the saved value
        // and skips generation.
        if (TextUtils.isEmpty(PreferenceUtils.getString(VideoMakerApplication.getContext(), "client_id", ""))) {
            PreferenceUtils.putString(VideoMakerApplication.getContext(), "client_id", UUID.randomUUID().toString());
        }

    }

    private static void saveAndroidId() {
        try {
            // Reads Settings.Secure.ANDROID_ID; an empty result keeps any previously stored id.
            String androidId = android.provider.Settings.Secure.getString(VideoMakerApplication.getContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            if (!TextUtils.isEmpty(androidId)) {
                PreferenceUtils.putString(VideoMakerApplication.getContext(), "android_id", androidId);
            }
        } catch (Exception e) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
    }

    private static void saveUtdid() {
        try {
            // Only a non-empty result from com.b.a.a.a replaces the stored utdid; any exception is
            // printed and ignored.
            String utdid = com.b.a.a.a(VideoMakerApplication.getContext());
            if (!TextUtils.isEmpty(utdid)) {
                PreferenceUtils.putString(VideoMakerApplication.getContext(), "utdid", utdid);
            }
        } catch (Exception e) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }

    }
}

/*
 * Stores the user's nickname through PreferenceUtils and returns HiStatusGuest when none is
 * stored.
 */
package com.uc.videomaker.common.device;

import android.text.TextUtils;

import com.uc.videomaker.base.VideoMakerApplication;
import com.uc.videomaker.utils.prefs.PreferenceUtils;

public class UserNick {

    public static void setUserNick(String nick) {
        // Null or empty input is ignored, so this method cannot clear a stored nickname.
        if (!TextUtils.isEmpty(nick)) {
            PreferenceUtils.putString(VideoMakerApplication.getContext(), "user_nick_name", nick);
        }
    }

    public static String getUserNick() {
        return PreferenceUtils.getString(VideoMakerApplication.getContext(), "user_nick_name", "HiStatusGuest");
    }

}

/*
 * Shares a file and text through ShareTarget, limited to the single app package returned below.
 */
package com.uc.videomaker.business.share.platforms;

import android.content.Context;

public class FacebookShare extends ShareTarget {

    public FacebookShare(Context context, int mediaType, String filePath, String text) {
        super(context, mediaType, filePath, text);
    }

    @Override
    protected String getTargetPackage() {
        return "com.facebook.katana";
    }
}

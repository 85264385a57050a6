/*
 * Shares a file and text through ShareTarget, with the intent restricted to the single app package
 * returned below.
 */
package com.uc.videomaker.business.share.platforms;

import android.content.Context;

public class InstagramShare extends ShareTarget {

    public InstagramShare(Context context, int mediaType, String filePath, String text) {
        super(context, mediaType, filePath, text);
    }

    @Override
    protected String getTargetPackage() {
        return "com.instagram.android";
    }
}

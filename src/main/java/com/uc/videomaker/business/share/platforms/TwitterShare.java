package com.uc.videomaker.business.share.platforms;

import android.content.Context;

/**
 * Limits the share intent to the fixed package returned below.
 */
public class TwitterShare extends ShareTarget {

    public TwitterShare(Context context, int mediaType, String filePath, String text) {
        super(context, mediaType, filePath, text);
    }

    @Override
    protected String getTargetPackage() {
        return "com.twitter.android";
    }
}

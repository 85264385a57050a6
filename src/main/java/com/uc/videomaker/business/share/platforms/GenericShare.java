/*
 * Shares a file and text through ShareTarget without naming a target app.
 */
package com.uc.videomaker.business.share.platforms;

import android.content.Context;

public class GenericShare extends ShareTarget {

    public GenericShare(Context context, int mediaType, String filePath, String text) {
        super(context, mediaType, filePath, text);
    }

    @Override
    protected String getTargetPackage() {
        // ShareTarget.share sets a package only when this value is non-empty, so any matching app
        // can receive the intent.
        return "";
    }
}

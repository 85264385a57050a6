/*
 * Builds an ACTION_SEND intent that carries a file URI and optional text, then starts it either
 * directly or through a chooser. Subclasses pick the receiving app by returning a package name.
 * share() restricts the intent to that package when one is given, then counts the activities that
 * can handle it.
 */
package com.uc.videomaker.business.share.platforms;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.uc.videomaker.base.VideoMakerApplication;
import com.uc.videomaker.business.share.ShareUtils;
import com.uc.videomaker.utils.system.PackageUtils;

public abstract class ShareTarget {

    private Context context;
    private int mediaType;
    private String filePath;
    private String text;

    public ShareTarget(Context context, int mediaType, String filePath, String text) {
        this.context = context;
        this.mediaType = mediaType;
        this.filePath = filePath;
        this.text = text;
    }

    protected abstract String getTargetPackage();

    public void share() {
        Intent targetIntent = createShareIntent();
        if (!TextUtils.isEmpty(getTargetPackage())) {
            targetIntent.setPackage(getTargetPackage());
        }
        int activityCounts = PackageUtils.countActivities(VideoMakerApplication.getAppContext(), targetIntent);
        // With more than one capable activity the user picks one from a chooser; with one, the
        // intent is started directly.
        if (activityCounts > 1) {
            context.startActivity(Intent.createChooser(targetIntent, "Share"));
        } else {
            context.startActivity(targetIntent);
        }
    }

    protected Intent createShareIntent() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        Uri u = ShareUtils.getFileUri(filePath);
        intent.setType(ShareUtils.getMimeType(text, mediaType));
        intent.putExtra(Intent.EXTRA_STREAM, u);
        // Lets the receiving app read the file URI it is given.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (!TextUtils.isEmpty(text)) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        return intent;
    }
}

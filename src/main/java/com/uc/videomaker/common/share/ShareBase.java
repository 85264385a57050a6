/*
 * Builds a single-item ACTION_SEND intent for a file and optional text, then starts it, while
 * subclasses only supply the target package through getTargetPackage. Context, type, path and text
 * are fixed at construction and read when share() runs.
 */
package com.uc.videomaker.common.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.uc.videomaker.base.VideoMakerApplication;
import com.uc.videomaker.business.share.ShareUtils;
import com.uc.videomaker.utils.system.PackageUtils;

public abstract class ShareBase {
  private Context context;
  private int type;
  private String filePath;
  private String text;

  public ShareBase(Context context, int type, String filePath, String text) {
    this.context = context;
    this.type = type;
    this.filePath = filePath;
    this.text = text;
  }

  /**
   * Narrows the intent to the subclass package when one is given, then asks PackageUtils how many
   * activities match; with more than one it shows a chooser titled "Share", otherwise it starts
   * the intent directly.
   */
  public void share() {
    Intent intent = createShareIntent();
    if (!TextUtils.isEmpty(getTargetPackage())) {
      intent.setPackage(getTargetPackage());
    }
    if (PackageUtils.countActivities(VideoMakerApplication.getAppContext(), intent) > 1) {
      context.startActivity(Intent.createChooser(intent, "Share"));
    } else {
      context.startActivity(intent);
    }
  }

  /**
   * platform share target package name
   */
  protected abstract String getTargetPackage();

  /**
   * The MIME type comes from ShareUtils using both text and type, the file goes in EXTRA_STREAM as
   * a URI, and the read-grant flag lets the receiving app open that URI.
   */
  protected Intent createShareIntent() {
    Intent shareIntent = new Intent(Intent.ACTION_SEND);
    Uri mediaUri = ShareUtils.getFileUri(filePath);
    shareIntent.setType(ShareUtils.getMimeType(text, type));
    shareIntent.putExtra(Intent.EXTRA_STREAM, mediaUri);
    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    if (!TextUtils.isEmpty(text)) {
      shareIntent.putExtra(Intent.EXTRA_TEXT, text);
    }
    return shareIntent;
  }
}

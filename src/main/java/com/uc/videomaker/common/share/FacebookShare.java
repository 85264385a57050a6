/*
 * Shares through ShareBase with the intent restricted to com.facebook.katana, which ShareLauncher
 * picks for that exact package name.
 */
package com.uc.videomaker.common.share;

import android.content.Context;

public class FacebookShare extends ShareBase {

  public FacebookShare(Context context, int type, String filePath, String text) {
    super(context, type, filePath, text);
  }

  @Override protected String getTargetPackage() {
    return "com.facebook.katana";
  }
}

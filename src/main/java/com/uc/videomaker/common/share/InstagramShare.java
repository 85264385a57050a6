/*
 * Shares through ShareBase with the intent restricted to com.instagram.android, which
 * ShareLauncher creates for that exact package name.
 */
package com.uc.videomaker.common.share;

import android.content.Context;

public class InstagramShare extends ShareBase {

  public InstagramShare(Context context, int type, String filePath, String text) {
    super(context, type, filePath, text);
  }

  @Override protected String getTargetPackage() {
    return "com.instagram.android";
  }
}

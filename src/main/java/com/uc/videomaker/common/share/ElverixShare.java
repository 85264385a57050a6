package com.uc.videomaker.common.share;

import android.content.Context;

public class ElverixShare extends ShareBase {

  public ElverixShare(Context context, int type, String filePath, String text) {
    super(context, type, filePath, text);
  }

  /**
   * Limits the share intent to the com.uc.elverix package.
   */
  @Override protected String getTargetPackage() {
    return "com.uc.elverix";
  }
}

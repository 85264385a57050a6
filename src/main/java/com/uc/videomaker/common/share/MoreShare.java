/*
 * Returns an empty package, so ShareBase skips setPackage and any app that accepts the send intent
 * may receive it.
 */
package com.uc.videomaker.common.share;

import android.content.Context;

public class MoreShare extends ShareBase {

  public MoreShare(Context context, int type, String filePath, String text) {
    super(context, type, filePath, text);
  }

  @Override protected String getTargetPackage() {
    return "";
  }
}

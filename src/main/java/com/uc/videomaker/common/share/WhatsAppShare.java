package com.uc.videomaker.common.share;

import android.content.Context;

public class WhatsAppShare extends ShareBase {

  public WhatsAppShare(Context context, int type, String filePath, String text) {
    super(context, type, filePath, text);
  }

  /**
   * Limits the share intent to the WhatsApp app package.
   */
  @Override protected String getTargetPackage() {
    return "com.whatsapp";
  }
}

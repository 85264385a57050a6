/*
 * Collects share arguments through Builder, checks them, then maps the package name to a ShareBase
 * subclass and calls its share(). Each failed check and an unknown package throw an unchecked
 * RuntimeException out of share(), so callers must pass a context, a known package name, type 0 or
 * 1 and a path to an existing file.
 */
package com.uc.videomaker.common.share;

import android.content.Context;
import android.text.TextUtils;

import com.uc.videomaker.utils.files.FileUtils;

public class ShareLauncher {
  private Context context;
  private String packageName;
  private int type;
  private String filePath;
  private String text;

  private ShareLauncher(Builder builder) {
    this.context = builder.context;
    this.packageName = builder.packageName;
    this.type = builder.type;
    this.filePath = builder.filePath;
    this.text = builder.text;
  }

  /**
   * Validation comes first, so an empty package name fails with "package name is invalid" rather
   * than "share platform not find".
   */
  public void share() {
    validate();
    ShareBase share = createPlatformShare();
    share.share();
  }

  /**
   * Checks run in this order and the first failure throws; because Builder.type is an int that
   * starts at 0, a launcher built without setType passes the type check.
   */
  private void validate() {
    if (context == null) {
      throw new RuntimeException("context is null");
    }
    if (TextUtils.isEmpty(packageName)) {
      throw new RuntimeException("package name is invalid");
    }
    if (type != 0 && type != 1) {
      throw new RuntimeException("share type invalid");
    }
    if (!FileUtils.fileExists(filePath)) {
      throw new RuntimeException("share file not exist");
    }
  }

  /**
   * Matching is exact and case-sensitive; "more" is not a real package but selects MoreShare,
   * which puts no package limit on the intent.
   */
  private ShareBase createPlatformShare() {
    if (packageName.equals("com.facebook.katana")) {
      return new FacebookShare(context, type, filePath, text);
    } else if (packageName.equals("com.whatsapp")) {
      return new WhatsAppShare(context, type, filePath, text);
    } else if (packageName.equals("com.instagram.android")) {
      return new InstagramShare(context, type, filePath, text);
    } else if (packageName.equals("com.uc.elverix")) {
      return new ElverixShare(context, type, filePath, text);
    } else if (packageName.equals("more")) {
      return new MoreShare(context, type, filePath, text);
    } else {
      throw new RuntimeException("share platform not find");
    }
  }

  /**
   * Each setter returns the same builder for chaining, and build() checks nothing, leaving all
   * validation to share().
   */
  public static class Builder {
    private Context context;
    private String packageName;
    private int type;
    private String filePath;
    private String text;

    public Builder setContext(Context context) {
      this.context = context;
      return this;
    }

    public Builder setPackageName(String packageName) {
      this.packageName = packageName;
      return this;
    }

    public Builder setType(int type) {
      this.type = type;
      return this;
    }

    public Builder setFilePath(String filePath) {
      this.filePath = filePath;
      return this;
    }

    public Builder setText(String text) {
      this.text = text;
      return this;
    }

    public ShareLauncher build(){
      return new ShareLauncher(this);
    }
    }
}

/*
 * Startup phases; BaseTask compares ordinals, so FULL matches every phase and the others only
 * themselves.
 */
package com.uc.videomaker.common.startup;

public enum Lifecycle {
  FULL,
  INIT,
  Application_onCreate,
  MainActivity_onCreate,
  MainActivity_onWindowFocusChanged, // App主窗口获取焦点
  MainActivity_onDecorViewTransversal,
  ;
}

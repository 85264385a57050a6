package com.elverix.falcon2;

/**
 * Settings of the built-in beauty and slim-face effects.
 */
public class BeautyParam {
  public boolean enableBeauty;
  public boolean enableSlimFace;
  public float buff;
  public float vivid;
  public float bright;
  public float blurCount;
  public boolean enableLookup;
  public float slimFace;
}

package com.elverix.falcon2;

/**
 * The effect engine's instance calls. Falcon forwards each one to the implementation it wraps.
 */
public interface IFalcon {
  void init();

  int setEffect(String path);

  void addEffect(String path);

  void setBeautyParam(BeautyParam beautyParam);

  void removeEffect(String path);

  void setParam(int key, int value);

  void setEffectPosition(String path, float x, float y, float z);

  int glProcess(int inTexId, int width, int height, int width123);

  void glDestroy();

  State getState();

  void restart();

  void pause();

  void resume();
}

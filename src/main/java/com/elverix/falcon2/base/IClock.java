package com.elverix.falcon2.base;

/**
 * The time source that effects are drawn at, in milliseconds.
 */
public interface IClock {
  void init();

  void adjust(long time);

  void update();

  long time();

  void pause();

  void resume();
}

/*
 * Implements IFalcon as a do-nothing renderer: every command is ignored, setEffect reports 0,
 * glProcess hands back the input texture, and getState returns one State created with the
 * instance.
 */
package com.elverix.falcon2;

public class EmptyFalcon implements IFalcon {
  /**
   * Created once per instance and never changed by this class.
   */
  private State state = new State();

  @Override
  public void init() {

  }

  @Override
  public int setEffect(String path) {
    return 0;
  }

  @Override
  public void addEffect(String path) {

  }

  @Override
  public void setBeautyParam(BeautyParam beautyParam) {

  }

  @Override
  public void removeEffect(String path) {

  }

  @Override
  public void setParam(int key, int val) {

  }

  @Override
  public void setEffectPosition(String path, float x, float y, float z) {

  }

  @Override
  public int glProcess(int inTexId, int width, int height, int width123) {
    // Returns the input texture unchanged, since nothing is drawn.
    return inTexId;
  }

  @Override
  public void glDestroy() {

  }

  @Override
  public State getState() {
    return state;
  }

  @Override
  public void restart() {

  }

  @Override
  public void pause() {

  }

  @Override
  public void resume() {

  }
}

package com.elverix.falcon2;

/**
 * The effect an engine instance shows, by its falcon.json path.
 */
public class State {
  private String currentEffect;
  private boolean hasMusic;

  public String getCurrentEffect() {
    return currentEffect;
  }

  public void setCurrentEffect(String currentEffect) {
    this.currentEffect = currentEffect;
  }

  public boolean hasMusic() {
    return hasMusic;
  }
}

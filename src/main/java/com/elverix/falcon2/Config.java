package com.elverix.falcon2;

/**
 * What the engine is initialised with: where it reports events and how it fetches resources.
 */
public class Config {
  public Object reporter;
  public Object requester;

  public void check() {
    if (reporter == null || requester == null) {
      throw new IllegalArgumentException("Falcon config needs a reporter and a requester");
    }
  }
}

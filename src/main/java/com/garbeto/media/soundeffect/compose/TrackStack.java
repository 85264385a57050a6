/*
 * Holds one track stack and hands out that same instance for callers to change.
 */
package com.garbeto.media.soundeffect.compose;

import java.util.Stack;

class TrackStack {
  private Stack<EffectTrack> tracks = new Stack<EffectTrack>();

  public TrackStack() {
  }

  public Stack<EffectTrack> getTracks() {
    return tracks;
  }
}

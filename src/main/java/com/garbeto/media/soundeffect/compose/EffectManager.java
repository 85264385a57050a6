/*
 * Sends each playback command to every registered Filter: through its controller, or through
 * seekTo for seeks. mergeTracks builds one new container holding the tracks of all registered
 * filters. Their order follows HashSet iteration, not registration order. The set has no locking
 * of its own.
 */
package com.garbeto.media.soundeffect.compose;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class EffectManager {

  Set<Filter> players = new HashSet<>();

  public EffectManager() {
  }

  public void addPlayer(Filter player) {
    players.add(player);
  }

  public void removePlayer(Filter player) {
    players.remove(player);
  }

  public void resumeAll() {
    Iterator<Filter> it = players.iterator();
    while(it.hasNext()) {
      Filter player = it.next();
      player.getController().resumeAll();
    }
  }

  public void pauseAll() {
    Iterator<Filter> it = players.iterator();
    while(it.hasNext()) {
      Filter player = it.next();
      player.getController().pauseAll();
    }
  }

  public void seekAll(long curTime) {
    Iterator<Filter> it = players.iterator();
    while (it.hasNext()) {
      Filter player = it.next();
      player.seekTo(curTime);
    }
  }

  public void releaseAll() {
    Iterator<Filter> it = players.iterator();
    while(it.hasNext()) {
      Filter player = it.next();
      player.getController().releaseAll();
    }
  }

  public Filter mergeTracks() {
    Filter totalEffectPlayer = new DefaultEffectContainer();
    List<EffectTrack> tracks = totalEffectPlayer.getTracks();
    Iterator<Filter> it = players.iterator();
    while(it.hasNext()) {
      Filter player = it.next();
      // Adds into the new container's live track list, so the merged container holds these tracks
      // with no further call; the source filters keep theirs.
      tracks.addAll(player.getTracks());
    }
    return totalEffectPlayer;
  }

  public boolean allTracksEmpty() {
    Iterator<Filter> it = players.iterator();
    while(it.hasNext()) {
      Filter player = it.next();
      if(player.getTracks().size() > 0) {
        return false;
      }
    }
    // A manager with no filters counts as all-empty.
    return true;
  }

  public void setVolumeAll(float volume) {
    Iterator<Filter> it = players.iterator();
    while(it.hasNext()) {
      Filter player = it.next();
      player.getController().setVolume(volume);
    }
  }

}

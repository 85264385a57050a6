/*
 * Keeps one EffectPlayer per track and runs each start, stop, pause and resume on a background
 * handler thread, which the first playAt creates. Every map access locks the map itself.
 * updatePlayback decides, for each seek, whether a track starts or stops. It compares the new
 * position with the one stored by setPosition, so setPosition has to follow the per-track updates.
 */
package com.garbeto.media.soundeffect.compose;

import android.annotation.TargetApi;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class EffectController implements EffectPlaybackController {

  private HashMap<EffectTrack, EffectPlayer> players = new HashMap<>();
  private Handler handler;
  private HandlerThread handlerThread;
  private EffectCompleteListener listener;

  private long position;
  private float volume = 1.0f;

  public EffectController() {
  }

  @Override
  public void setVolume(float volume) {
    // The value is kept so that players created later start at this volume too.
    this.volume = volume;
    synchronized (players) {
      Iterator<Map.Entry<EffectTrack, EffectPlayer>> it = players.entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry<EffectTrack, EffectPlayer> entry = it.next();
        entry.getValue().setVolume(volume);
      }
    }
  }

  @Override
  public void setListener(EffectCompleteListener listener) {
    this.listener = listener;
  }

  /**
   * The listener is set only when a player is first created. stopTrack, pauseTrack and resumeTrack
   * pass null, so a player one of them creates first keeps no completion listener.
   */
  public EffectPlayer getOrCreatePlayer(EffectTrack track, EffectCompleteListener listener) {
    synchronized (players) {
      EffectPlayer player;
      if (players.get(track) != null) {
        player = players.get(track);
      } else {
        player = new EffectPlayer(track);
        player.setListener(listener);
        players.put(track, player);
        player.setVolume(volume);
      }
      return player;
    }
  }

  public void playAt(final EffectTrack track, final long time) {
    // Only this method creates the handler thread. The other track commands are dropped while no
    // handler exists, for example a pause before any track has started.
    ensureHandler();
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          EffectPlayer player = getOrCreatePlayer(track, listener);
          player.startPlayback(time);
        }
      });
    }
  }

  public void stopTrack(final EffectTrack track) {
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          EffectPlayer player = getOrCreatePlayer(track, null);
          player.stop();
        }
      });
    }
  }

  @Override
  public void resumeAll() {
    synchronized (players) {
      Iterator<Map.Entry<EffectTrack, EffectPlayer>> it = players.entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry<EffectTrack, EffectPlayer> entry = it.next();
        resumeTrack(entry.getKey());
      }
    }
  }

  public void resumeTrack(final EffectTrack track) {
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          EffectPlayer player = getOrCreatePlayer(track, null);
          player.resume();
        }
      });
    }
  }

  @Override
  public void pauseAll() {
    synchronized (players) {
      Iterator<Map.Entry<EffectTrack, EffectPlayer>> it = players.entrySet().iterator();
      while(it.hasNext()) {
        Map.Entry<EffectTrack, EffectPlayer> entry = it.next();
        pauseTrack(entry.getKey());
      }
    }
  }

  public void pauseTrack(final EffectTrack track) {
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          EffectPlayer player = getOrCreatePlayer(track, null);
          player.pause();
        }
      });
    }
  }

  @Override
  @TargetApi(18)
  public void releaseAll() {
    synchronized (players) {
      Iterator<Map.Entry<EffectTrack, EffectPlayer>> it = players.entrySet().iterator();
      while(it.hasNext()) {
        Map.Entry<EffectTrack, EffectPlayer> entry = it.next();
        stopTrack(entry.getKey());
      }
    }
    // quitSafely lets the stop messages posted above run before the looper exits. Clearing the
    // field means a later playAt starts a fresh thread.
    if (handler != null) {
      handler.getLooper().quitSafely();
      handler = null;
    }
  }

  @Override
  public void setPosition(long position) {
    this.position = position;
  }

  @Override
  public void updatePlayback(EffectTrack track, long position) {
    // A forward jump of more than 1000 from the previous position is ignored entirely: previous 0
    // and new 2000 starts, stops and creates nothing. Backward jumps pass.
    if (position - this.position > 1000) {
      return;
    }
    EffectPlayer player = getOrCreatePlayer(track, listener);
    // Example: previous 900, new 1000, and a track from 950 to 3000 give offset 0, so the track
    // starts from its beginning. startPlayback ignores repeat starts while the player is already
    // started.
    long offset = track.computeOffset(this.position, position);
    if (offset >= 0) {
      playAt(track, offset);
    }
    // The started flag is set on the handler thread, so a start posted just above may not be
    // visible here yet.
    if (track.isExpired(position) && player.isStarted()) {
      stopTrack(track);
    }
  }

  private void ensureHandler() {
    if (handler == null) {
      handlerThread = new HandlerThread("sound_effect_play");
      handlerThread.start();
      handler = new Handler(handlerThread.getLooper()) {
        @Override
        public void handleMessage(Message msg) {
          super.handleMessage(msg);
        }
      };
    }
  }

}

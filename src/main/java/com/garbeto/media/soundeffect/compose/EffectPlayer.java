/*
 * Plays one effect track through an AudioSpeedPlayer. startPlayback creates, prepares and starts a
 * fresh player, seeking to an offset when one is given. pause, resume and stop act on it under the
 * object's lock, and the started and paused flags make repeated calls no-ops. On completion the
 * player stops itself and, if a listener is set, posts the track's source to it through
 * ThreadUtils.
 */
package com.garbeto.media.soundeffect.compose;

import com.garbeto.media.shortvideo.audio.AudioSpeedPlayer;
import com.garbeto.media.utils.ThreadUtils;

public class EffectPlayer {

  private EffectTrack track;
  private boolean started;
  private boolean paused = false;
  private AudioSpeedPlayer player;
  private EffectCompleteListener listener;
  private float volume = 1.0f;

  public EffectPlayer(EffectTrack track) {
    this.track = track;
  }

  public void setVolume(float volume) {
    this.volume = volume;
    if(player != null) {
      // Errors from the underlying player are swallowed; the stored volume is still applied at the
      // next start.
      try {
        player.setVolume(volume);
      } catch (Exception e) {}
    }

  }

  public void setListener(EffectCompleteListener listener) {
    this.listener = listener;
  }

  public boolean isStarted() {
    return started;
  }

  synchronized void startPlayback(long startOffset) {
    if (started && track != null) {
      return;
    }
    started = true;
    player = new AudioSpeedPlayer();
    String name = track.getName();
    String path = name;
    String pre = "file://";
    if (name != null && name.startsWith(pre)) {
      path = name.substring(pre.length());
    }
    player.setVolume(volume);
    player.setDataSource(path);
    player.prepare();
    player.setOnCompleteListener(new AudioSpeedPlayer.OnPlayerCompleteListener() {
      @Override
      public void onComplete() {
        stop();
        if (listener != null) {
          ThreadUtils.post(new Runnable() {
            @Override
            public void run() {
              listener.onEffectComplete(track.getSource());
            }
          });
        }
      }
    });
    player.start();
    // The player is started first, then paused, seeked and resumed, so a nonzero offset begins
    // playback at that point in the sound.
    if(startOffset != 0) {
      player.pause();
      player.seekTo(startOffset);
      player.resume();
    }
  }

  synchronized void resume() {
    if (!paused) {
      return;
    }
    paused = false;
    if (player != null) {
      player.resume();
    }
  }

  synchronized void pause() {
    if (paused) {
      return;
    }
    paused = true;
    if (player != null) {
      player.pause();
    }
  }

  synchronized void stop() {
    // Clears both flags and drops the player, so a later startPlayback builds a new one.
    if (!started) {
      return;
    }
    started = false;
    paused = false;
    if (player != null) {
      player.stop();
      player.release();
    }
    player = null;
  }

}

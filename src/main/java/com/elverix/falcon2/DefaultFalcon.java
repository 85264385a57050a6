/*
 * Drives a native effect renderer by queuing commands and running them at the start of each frame.
 * setEffect, addEffect, removeEffect, setBeautyParam, setParam and setEffectPosition push
 * Runnables onto a concurrent queue. glProcess and glProcessToFbo first create the FalconNative if
 * it is absent, then drain that queue, then draw. Loaded effects are tracked by resolved path in
 * effectList, and the beauty and slim-face effects by their own ids. pause, resume, restart and
 * glDestroy use the native object directly under LOCK, and the clock from setTimer must be set
 * before glProcess, pause, resume or restart run.
 */
package com.elverix.falcon2;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.text.TextUtils;

import com.elverix.falcon2.base.IClock;
import com.elverix.falcon2.base.OnDetectListener;
import com.elverix.falcon2.base.OnVoiceListener;
import com.elverix.falcon2.cport.FalconNative;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DefaultFalcon implements IFalcon {

  private static boolean isSDKInit;
  private FalconNative falconNative;
  /**
   * Ids of the built-in beauty and slim-face effects; 0 means not added yet, and glDestroy resets
   * both to 0.
   */
  private long beautyEffectId = 0;
  private long smallFaceEffectId = 0;
  private State state;
  private IClock time;
  private OnVoiceListener onVoiceListener;
  private OnDetectListener onDetectListener;
  /**
   * Guards falconNative for calls made outside the frame path, so glDestroy cannot null it while
   * pause, resume, restart or setEffect are using it.
   */
  private final Object LOCK = new Object();
  /**
   * Commands waiting for the next glProcess or glProcessToFbo; they run on whichever thread calls
   * those, after the native object exists.
   */
  private Queue<Runnable> cmdQueue = new ConcurrentLinkedQueue<>();
  /**
   * Maps a resolved effect path to the native id returned by addEffect, so a path has at most one
   * entry.
   */
  private Map<String, Long> effectList = new ConcurrentHashMap<>();

  /**
   * Output sample rate and buffer size handed to FalconNative; these defaults are kept only below
   * API 17.
   */
  private int bestFrameRate = 44100;
  private int bestFrameSize = 256;

  public DefaultFalcon(Context context) {
    if (Build.VERSION.SDK_INT >= 17) {
      AudioManager audioManager =
              (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
      // The device's preferred output rate and frames per buffer arrive as strings and are parsed
      // here.
      bestFrameRate = Integer.parseInt(audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));
      bestFrameSize = Integer.parseInt(audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER));
    }

    state = new State();
    BeautyParam beautyParam = new BeautyParam();
    beautyParam.enableBeauty = false;
    beautyParam.enableSlimFace = false;
    // Queued, not applied: this all-off setup runs on the first frame, once the native object
    // exists, and adds the beauty and slim-face effects in their off state.
    setBeautyParam(beautyParam);
  }

  @Override
  public void init() {
  }

  void setOnVoiceListener(OnVoiceListener onVoiceListener) {
    this.onVoiceListener = onVoiceListener;
  }

  void setOnDetectListener(OnDetectListener onDetectListener) {
    this.onDetectListener = onDetectListener;
  }

  public void setTimer(IClock timer) {
    this.time = timer;
  }

  /**
   * Created on the first frame, so the listeners passed to the native side are the ones set before
   * that frame.
   */
  private void createFalconNativeIfNeeded() {
    if (falconNative == null) {
      falconNative = new FalconNative(onVoiceListener, onDetectListener, bestFrameRate, bestFrameSize);
    }
  }

  private String getPath(String path) {
    if (TextUtils.isEmpty(path)) return null;
    path = path.replace("assets://", "").replace("file://", "");
    if (path.endsWith("/")) {
      path += "falcon.json";
    } else if (!path.endsWith(".json")) {
      path += "/falcon.json";
    }
    return path;
  }

  /**
   * Runs commands in the order they were queued until poll returns null, so commands added while
   * draining also run in this frame.
   */
  private void execCmd() {
    for (; ; ) {
      Runnable runnable = cmdQueue.poll();
      if (runnable == null) return;
      runnable.run();
    }
  }

  /**
   * Removes each tracked effect and clears the player; the beauty and slim-face ids are not in
   * effectList, so they stay loaded.
   */
  private void clearEffect() {
    for (Map.Entry<String, Long> entry : effectList.entrySet()) {
      Long id = entry.getValue();
      falconNative.removeEffect(id);
    }
    effectList.clear();
    falconNative.clearPlayer();
  }

  /**
   * Replaces all tracked effects with the one at path, or with none for null or empty input, and
   * always returns 0. Asking again for the current path does nothing.
   */
  @Override
  public int setEffect(String path) {
    path = getPath(path);
    if (path != null && path.equals(state.getCurrentEffect())) {
      return 0;
    }
    state.setCurrentEffect(path);
    // When the state reports no music, the player is cleared at once instead of waiting for the
    // next frame.
    if (!state.hasMusic()) {
      synchronized (LOCK) {
        if (falconNative != null) {
          falconNative.clearPlayer();
        }
      }
    }
    final String effectPath = path;
    cmdQueue.add(new Runnable() {
      @Override
      public void run() {
        clearEffect();
        if (TextUtils.isEmpty(effectPath)) {
          return;
        }
        long id = falconNative.addEffect(effectPath);
        effectList.put(effectPath, id);
        // Resumes the clock and native playback once the new effect is loaded.
        resume();
      }
    });
    return 0;
  }

  /**
   * Adds an effect next to the current ones; a path already in effectList is not loaded twice.
   */
  @Override
  public void addEffect(String path) {
    path = getPath(path);
    if (TextUtils.isEmpty(path)) {
      return;
    }
    final String effectPath = path;
    cmdQueue.add(new Runnable() {

      @Override
      public void run() {
        Long id = effectList.get(effectPath);
        if(id == null) {
          id = falconNative.addEffect(effectPath);
          effectList.put(effectPath, id);
        }
      }
    });
  }

  /**
   * Each call queues a full reapply. Its first run adds beauty.json and slimface.json; if either
   * id is not positive, nothing else happens. Enabling a part passes false to changeEffectState
   * and then sets its parameters, while disabling passes true.
   */
  @Override
  public void setBeautyParam(final BeautyParam beautyParam) {
    cmdQueue.add(new Runnable() {
      @Override
      public void run() {
        if (beautyEffectId == 0) {
          beautyEffectId = falconNative.addEffect("beauty.json");
        }
        if (smallFaceEffectId == 0) {
          smallFaceEffectId = falconNative.addEffect("slimface.json");
        }
        if (beautyEffectId <= 0 || smallFaceEffectId <= 0) {
          return;
        }
        if (beautyParam.enableBeauty) {
          falconNative.changeEffectState(beautyEffectId, false);
          falconNative.setEffectParam(beautyEffectId, "beauty", "Buff", beautyParam.buff);
          falconNative.setEffectParam(beautyEffectId, "beauty", "Vivid", beautyParam.vivid);
          falconNative.setEffectParam(beautyEffectId, "beauty", "Bright", beautyParam.bright);
          falconNative.setEffectParam(beautyEffectId, "beauty", "BlurCount", beautyParam.blurCount);
          falconNative.setEffectParam(beautyEffectId, "beauty",
                  "EnableLookup", beautyParam.enableLookup);
        } else {
          falconNative.changeEffectState(beautyEffectId, true);
        }
        if (beautyParam.enableSlimFace) {
          falconNative.changeEffectState(smallFaceEffectId, false);
          falconNative.setEffectParam(smallFaceEffectId, "slimface",
                  "Intensity", beautyParam.slimFace);
        } else {
          falconNative.changeEffectState(smallFaceEffectId, true);
        }
      }
    });
  }

  @Override
  public void removeEffect(final String path) {
    final String effectPath = getPath(path);
    if (TextUtils.isEmpty(effectPath)) {
      return;
    }
    cmdQueue.add(new Runnable() {
      @Override
      public void run() {
        Long id = effectList.get(effectPath);
        if (id != null) {
          falconNative.removeEffect(id);
          effectList.remove(effectPath);
        }
      }
    });
  }

  /**
   * Key and value reach the native context unchanged on the next frame.
   */
  @Override
  public void setParam(final int key, final int value) {
    cmdQueue.add(new Runnable() {
      @Override
      public void run() {
        falconNative.setContextParam(key, value);
      }
    });
  }

  /**
   * Applies only if the path is tracked when the command runs; a position queued after addEffect
   * for the same path finds it, because commands run in order.
   */
  @Override
  public void setEffectPosition(String path, final float x, final float y, final float z) {
    path = getPath(path);
    if (TextUtils.isEmpty(path)) {
      return;
    }
    final String effectPath = path;
    cmdQueue.add(new Runnable() {
      @Override
      public void run() {
        Long id = effectList.get(effectPath);
        if(id != null) {
          falconNative.setEffectPosition(id, x, y, z);
        }
      }
    });
  }

  /**
   * Order matters here: the native object must exist before the queue runs, and the clock advances
   * before its time goes to draw. The result is the texture id that the native draw returns.
   */
  @Override
  public int glProcess(int inTexId, int width, int height, int width123) {
    createFalconNativeIfNeeded();
    execCmd();
    time.update();
    return falconNative.draw(inTexId, width, height, width123, time.time());
  }

  /**
   * Same setup as glProcess, but it draws into a framebuffer and neither advances nor passes the
   * clock.
   */
  public void glProcessToFbo(int inTexId, int width, int height, int width123) {
    createFalconNativeIfNeeded();
    execCmd();
    falconNative.drawToFbo(inTexId, width, height, width123);
  }

  /**
   * Forgets the current effect, so a later setEffect with the same path is not skipped; commands
   * still queued run against a new native object on the next frame.
   */
  @Override
  public void glDestroy() {
    synchronized (LOCK) {
      if (falconNative != null) {
        if (beautyEffectId != 0) {
          falconNative.removeEffect(beautyEffectId);
          beautyEffectId = 0;
        }

        if (smallFaceEffectId != 0) {
          falconNative.removeEffect(smallFaceEffectId);
          smallFaceEffectId = 0;
        }
        clearEffect();
        falconNative.release();
        falconNative = null;
        state.setCurrentEffect(null);
      }
    }
  }

  @Override
  public State getState() {
    return state;
  }

  @Override
  public void restart() {
    // Resets the clock to zero, then restarts native playback if the renderer exists.
    time.resume();
    time.adjust(0);
    synchronized (LOCK) {
      if (falconNative != null) {
        falconNative.restart();
      }
    }
  }

  @Override
  public void pause() {
    time.pause();
    synchronized (LOCK) {
      if (falconNative != null) {
        falconNative.pause();
      }
    }
  }

  @Override
  public void resume() {
    time.resume();
    synchronized (LOCK) {
      if (falconNative != null) {
        falconNative.resume();
      }
    }
  }
}

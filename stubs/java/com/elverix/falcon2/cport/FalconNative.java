/*
 * Stand-in for the Falcon effect engine's native (JNI) library, which is not rebuilt. It keeps the
 * engine's bookkeeping (effects get positive ids, engine params are kept) and renders nothing:
 * draw hands back the input texture, so effects and templates show unchanged frames.
 */
package com.elverix.falcon2.cport;

import android.content.Context;

import com.elverix.falcon2.BuildConfig;
import com.elverix.falcon2.base.OnDetectListener;
import com.elverix.falcon2.base.OnVoiceListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class FalconNative {
  private static final Map<String, String> engineParams = new ConcurrentHashMap<>();
  private static final AtomicLong nextId = new AtomicLong(1);

  public FalconNative(OnVoiceListener voiceListener, OnDetectListener detectListener,
                      int sampleRate, int framesPerBuffer) {
  }

  public static int initSDK(Context context, Object reporter, Object requester) {
    return 0;
  }

  public static void unInitSDK() {
    engineParams.clear();
  }

  public static int getVersionCode() {
    return BuildConfig.VERSION_CODE;
  }

  public static void setEngineParam(String key, String value) {
    if (value == null) {
      engineParams.remove(key);
    } else {
      engineParams.put(key, value);
    }
  }

  public static String getEngineParam(String key) {
    return engineParams.get(key);
  }

  public long addEffect(String path) {
    return nextId.getAndIncrement();
  }

  public void removeEffect(long id) {
  }

  public void clearPlayer() {
  }

  public void changeEffectState(long id, boolean disabled) {
  }

  public void setEffectParam(long id, String effect, String key, float value) {
  }

  public void setEffectParam(long id, String effect, String key, boolean value) {
  }

  public void setContextParam(int key, int value) {
  }

  public void setEffectPosition(long id, float x, float y, float z) {
  }

  public int draw(int texture, int width, int height, int width2, long timeMs) {
    return texture;
  }

  public void drawToFbo(int texture, int width, int height, int width2) {
  }

  public void pause() {
  }

  public void resume() {
  }

  public void restart() {
  }

  public void release() {
  }
}

/*
 * Wraps another IFalcon and forwards each instance call to it unchanged, so any implementation can
 * stand behind one type. The static side manages a single process-wide native SDK. initSDK marks
 * it ready only when the native call returns 0. Until then getVersionCode falls back to
 * BuildConfig.VERSION_CODE, setExtraData does nothing and getExtraData returns null.
 */
package com.elverix.falcon2;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;

import com.elverix.falcon2.cport.FalconNative;

public class Falcon implements IFalcon {

  /**
   * Set by initSDK before the native call, so it holds a context even when that call fails.
   */
  private static Context application;
  /**
   * Set only by a successful initSDK and cleared by unInitSDK.
   */
  static boolean isSDKInit;
  private IFalcon proxy;

  public Falcon(IFalcon proxy) {
    this.proxy = proxy;
  }

  @Override
  public void init() {
    proxy.init();
  }

  @Override
  public int setEffect(String path) {
    return proxy.setEffect(path);
  }

  @Override
  public void addEffect(String path) {
    proxy.addEffect(path);
  }

  @Override
  public void setBeautyParam(BeautyParam beautyParam) {
    proxy.setBeautyParam(beautyParam);
  }

  @Override
  public void removeEffect(String path) {
    proxy.removeEffect(path);
  }

  @Override
  public void setParam(int key, int value) {
    proxy.setParam(key, value);
  }

  @Override
  public void setEffectPosition(String path, float x, float y, float z) {
    proxy.setEffectPosition(path, x, y, z);
  }

  @Override
  public int glProcess(int inTexId, int width, int height, int width123) {
    return proxy.glProcess(inTexId, width, height, width123);
  }

  @Override
  public void glDestroy() {
    proxy.glDestroy();
  }

  @Override
  public State getState() {
    return proxy.getState();
  }

  @Override
  public void restart() {
    proxy.restart();
  }

  @Override
  public void pause() {
    proxy.pause();
  }

  @Override
  public void resume() {
    proxy.resume();
  }

  public static void postMotionEvent(MotionEvent event) {
  }

  /**
   * get game engine version code
   *
   * @return int  version code
   */
  public static int getVersionCode() {
    if (isSDKInit) {
      // After init the version comes from the native library; before it, from the build constants.
      return FalconNative.getVersionCode();
    }
    return BuildConfig.VERSION_CODE;
  }

  /**
   * init game engine sdk, needed be called once
   *
   * @param context application context
   * @param config  FalconEngine config
   */
  public static int initSDK(Context context, Config config) {
    Log.i("Falcon", "Call initSDK on Java");
    // Only acts while uninitialized: after a success, later calls return 0 without reaching the
    // native side, and after a failure the next call tries again.
    if (!isSDKInit) {
      int ret;
      application = context.getApplicationContext();
      if (config == null) {
        ret = FalconNative.initSDK(context.getApplicationContext(), null, null);
      } else {
        // The config is checked before its reporter and requester go to the native side; a null
        // config passes null for both.
        config.check();
        ret = FalconNative.initSDK(context.getApplicationContext(), config.reporter, config.requester);
      }
      // A non-zero result goes back to the caller and leaves the SDK marked uninitialized.
      if (ret == 0) {
        isSDKInit = true;
      }
      return ret;
    }
    return 0;
  }

  /**
   * init game engine sdk, needed be called once
   *
   * @param context application context
   */
  public static int initSDK(Context context) {
    return initSDK(context, null);
  }

  /**
   * un init game engine sdk
   */
  public static void unInitSDK() {
    // Calls after the first do nothing until initSDK succeeds again.
    if (isSDKInit) {
      FalconNative.unInitSDK();
      isSDKInit = false;
    }
  }

  /**
   * set global data
   *
   * @param key   key
   * @param value value
   */
  public static void setExtraData(String key, String value) {
    // Before init the value is dropped without notice.
    if (isSDKInit) {
      FalconNative.setEngineParam(key, value);
    }
  }

  /**
   * get global data
   *
   * @param message key
   * @return value
   */
  public static String getExtraData(String message) {
    if (isSDKInit) {
      return FalconNative.getEngineParam(message);
    }
    return null;
  }

  public static Context getApplicationContext() {
    return application;
  }

}

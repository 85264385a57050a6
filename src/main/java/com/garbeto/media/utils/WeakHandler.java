package com.garbeto.media.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Handler for posting results back to a looper's thread.
 */
public class WeakHandler extends Handler {
    public WeakHandler() {
        super();
    }

    public WeakHandler(Looper looper) {
        super(looper);
    }
}

package com.garbeto.media;

import android.content.Context;

import com.elverix.falcon2.Falcon;
import com.garbeto.media.gles.DebugFlags;
import com.garbeto.media.utils.Logger;

/**
 * One-time setup of the media library with the application context.
 */
public class MediaEngine {
    public static void init(Context context) {
        Context application = context.getApplicationContext();
        // Lets EglContextManager find out whether the device supports GLES3.
        DebugFlags.setContext(application);
        int ret = Falcon.initSDK(application);
        if (ret != 0) {
            Logger.e("MediaEngine", "Falcon init failed: " + ret);
        }
    }
}

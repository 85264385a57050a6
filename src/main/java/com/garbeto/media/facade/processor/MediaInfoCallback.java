/*
 * Receives a MediaInfo result through a single onInfo call.
 */
package com.garbeto.media.facade.processor;

import com.garbeto.media.info.MediaInfo;

public interface MediaInfoCallback {
    void onInfo(MediaInfo mediaInfo);
}

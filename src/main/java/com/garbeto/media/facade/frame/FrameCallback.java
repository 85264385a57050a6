package com.garbeto.media.facade.frame;

import android.graphics.Bitmap;

/**
 * Called each time when a new frame gets ready
 */

public interface FrameCallback {

	/**
	 * Each call gets a newly created bitmap; frameIndex is the index the read was requested with.
	 */
	void onFrame(Bitmap bitmap, long timeUs, int frameIndex);

}

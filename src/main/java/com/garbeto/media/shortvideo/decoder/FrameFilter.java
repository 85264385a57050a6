/*
 * Decides, for each texture ID, whether a frame is accepted.
 */
package com.garbeto.media.shortvideo.decoder;

public interface FrameFilter {
    boolean accept(int textureID);
}

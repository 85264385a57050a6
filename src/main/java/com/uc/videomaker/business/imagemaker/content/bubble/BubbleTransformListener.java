/*
 * Receives per-move scale factors and rotation angles in degrees from the gesture handler.
 */
package com.uc.videomaker.business.imagemaker.content.bubble;

public interface BubbleTransformListener {

    void scale(float s);

    void rotate(float angle);

}

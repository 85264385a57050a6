/*
 * Callback that a bubble control fires when a touch that began on its icon ends.
 */
package com.uc.videomaker.business.imagemaker.content.bubble;

/**
 * bubble 动作侦听
 */
public interface ActionListener {
    void onAction();
}

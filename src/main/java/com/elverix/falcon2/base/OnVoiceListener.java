package com.elverix.falcon2.base;

/**
 * Handed to the native engine, which reports voice events to it.
 */
public interface OnVoiceListener {
}

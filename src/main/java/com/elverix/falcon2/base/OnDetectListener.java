package com.elverix.falcon2.base;

/**
 * Handed to the native engine, which reports face detection to it.
 */
public interface OnDetectListener {
}

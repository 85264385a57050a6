package com.garbeto.media.facade.processor;

/**
 * Just a marker interface
 */
public interface EmptyMarker {
}

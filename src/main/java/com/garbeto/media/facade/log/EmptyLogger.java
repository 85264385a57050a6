package com.garbeto.media.facade.log;

/**
 * ALL function would do nothing.
 */

public class EmptyLogger implements Logger{

    /**
     * Discards every call, so callers can log without checking for a logger.
     */
    @Override
    public void log(String tag, Object... args) {

    }
}

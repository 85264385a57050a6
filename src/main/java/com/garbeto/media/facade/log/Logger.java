package com.garbeto.media.facade.log;

/**
 * Description: show log
 */

public interface Logger {

    /**
     * Writes one entry under tag; args are passed as given and may be empty.
     */
    void log(String tag, Object... args);

}

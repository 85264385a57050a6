/*
 * Stand-in for PRDownloader's error (see PRDownloader): a failed connection, or an answer that is not a success.
 */
package com.downloader;

public class Error {
    private final boolean connectionError;
    private final boolean serverError;

    Error(boolean connectionError, boolean serverError) {
        this.connectionError = connectionError;
        this.serverError = serverError;
    }

    public boolean isConnectionError() {
        return connectionError;
    }

    public boolean isServerError() {
        return serverError;
    }
}

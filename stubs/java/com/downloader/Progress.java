/*
 * Stand-in for PRDownloader's progress (see PRDownloader). totalBytes is -1 when the server gives no length.
 */
package com.downloader;

public class Progress {
    public final long currentBytes;
    public final long totalBytes;

    Progress(long currentBytes, long totalBytes) {
        this.currentBytes = currentBytes;
        this.totalBytes = totalBytes;
    }
}

/*
 * Stand-in for PRDownloader (com.downloader), which no registry serves: downloads a URL to a file through OkHttp,
 * with progress, pause, resume, cancel and status. Only the members the app calls.
 */
package com.downloader;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;

public class PRDownloader {
    static final OkHttpClient CLIENT = new OkHttpClient();
    static final Map<Integer, DownloadRequest> REQUESTS = new ConcurrentHashMap<>();
    static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private PRDownloader() {
    }

    /**
     * Nothing to set up: the client is made with the class.
     */
    public static void initialize(Context context) {
    }

    public static DownloadRequestBuilder download(String url, String dirPath, String fileName) {
        return new DownloadRequestBuilder(url, dirPath, fileName);
    }

    public static void pause(int downloadId) {
        DownloadRequest request = REQUESTS.get(downloadId);
        if (request != null) {
            request.pause();
        }
    }

    public static void resume(int downloadId) {
        DownloadRequest request = REQUESTS.get(downloadId);
        if (request != null) {
            request.resume();
        }
    }

    public static void cancel(int downloadId) {
        DownloadRequest request = REQUESTS.get(downloadId);
        if (request != null) {
            request.cancel();
        }
    }

    /**
     * UNKNOWN for an id never started, or for a download that failed.
     */
    public static Status getStatus(int downloadId) {
        DownloadRequest request = REQUESTS.get(downloadId);
        return request == null ? Status.UNKNOWN : request.status;
    }
}

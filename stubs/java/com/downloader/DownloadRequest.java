/*
 * Stand-in for PRDownloader's download request (see PRDownloader). OkHttp does the transfer into
 * <file>.temp, renamed to the file once complete; resume asks for the rest with a Range header.
 * Listeners are called on the main thread.
 */
package com.downloader;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadRequest {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final String url;
    private final File file;
    private final File tempFile;
    private final int id = PRDownloader.NEXT_ID.getAndIncrement();
    private OnProgressListener progressListener;
    private OnDownloadListener downloadListener;
    private volatile Call call;
    volatile Status status = Status.UNKNOWN;

    DownloadRequest(String url, String dirPath, String fileName) {
        this.url = url;
        file = new File(dirPath, fileName);
        tempFile = new File(dirPath, fileName + ".temp");
    }

    public DownloadRequest setOnProgressListener(OnProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }

    /**
     * The library's request takes its completion listener as the argument of start. In this stub
     * the listener is set here, and start takes none.
     */
    public DownloadRequest setOnDownloadListener(OnDownloadListener downloadListener) {
        this.downloadListener = downloadListener;
        return this;
    }

    /**
     * Returns the id that PRDownloader's pause, resume, cancel and getStatus take.
     */
    public int start() {
        PRDownloader.REQUESTS.put(id, this);
        tempFile.delete();
        enqueue();
        return id;
    }

    synchronized void pause() {
        if (status == Status.QUEUED || status == Status.RUNNING) {
            status = Status.PAUSED;
            call.cancel();
        }
    }

    synchronized void resume() {
        if (status == Status.PAUSED) {
            enqueue();
        }
    }

    synchronized void cancel() {
        status = Status.CANCELLED;
        if (call != null) {
            call.cancel();
        }
        tempFile.delete();
    }

    private synchronized void enqueue() {
        status = Status.QUEUED;
        tempFile.getParentFile().mkdirs();
        Request.Builder request = new Request.Builder().url(url);
        if (tempFile.length() > 0) {
            request.header("Range", "bytes=" + tempFile.length() + "-");
        }
        call = PRDownloader.CLIENT.newCall(request.build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call failed, IOException e) {
                fail(failed, new Error(true, false));
            }

            @Override
            public void onResponse(Call answered, Response response) {
                try (Response closing = response) {
                    transfer(answered, response);
                } catch (IOException e) {
                    fail(answered, new Error(true, false));
                }
            }
        });
    }

    private void transfer(Call answered, Response response) throws IOException {
        if (!response.isSuccessful()) {
            fail(answered, new Error(false, true));
            return;
        }
        synchronized (this) {
            if (!isCurrent(answered, Status.QUEUED)) {
                return;
            }
            status = Status.RUNNING;
        }
        boolean append = response.code() == 206;
        long done = append ? tempFile.length() : 0;
        long length = response.body().contentLength();
        long total = length < 0 ? -1 : length + done;
        try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(tempFile, append)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                done += n;
                final Progress progress = new Progress(done, total);
                post(answered, new Runnable() {
                    @Override
                    public void run() {
                        if (progressListener != null) {
                            progressListener.onProgress(progress);
                        }
                    }
                });
            }
        }
        synchronized (this) {
            if (!isCurrent(answered, Status.RUNNING)) {
                return;
            }
            file.delete();
            if (!tempFile.renameTo(file)) {
                throw new IOException("cannot rename " + tempFile);
            }
            status = Status.COMPLETED;
        }
        post(answered, new Runnable() {
            @Override
            public void run() {
                if (downloadListener != null) {
                    downloadListener.onDownloadComplete();
                }
            }
        });
    }

    /**
     * A failed download is forgotten, so its id reads UNKNOWN and the next start begins afresh.
     */
    private void fail(Call failed, final Error error) {
        synchronized (this) {
            if (!isCurrent(failed, Status.QUEUED) && !isCurrent(failed, Status.RUNNING)) {
                return;
            }
            PRDownloader.REQUESTS.remove(id);
            status = Status.UNKNOWN;
        }
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (downloadListener != null) {
                    downloadListener.onError(error);
                }
            }
        });
    }

    private synchronized boolean isCurrent(Call c, Status expected) {
        return c == call && status == expected;
    }

    /**
     * Drops the callback if the download was paused or cancelled before it runs.
     */
    private void post(final Call from, final Runnable runnable) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (from == call && status != Status.PAUSED && status != Status.CANCELLED) {
                    runnable.run();
                }
            }
        });
    }
}

/*
 * Passes writes to a wrapped OutputStream while adding up the bytes written, and reports the
 * running total to a ProgressListener after each write. A null wrapped stream makes every call a
 * no-op.
 */
package com.garbeto.media.shortvideo.codec;

import java.io.IOException;
import java.io.OutputStream;

public class ProgressOutputStream extends OutputStream {

    private ProgressListener progressListener;
    /**
     * Cumulative across all write calls and never reset.
     */
    private long writtenBytes;

    private OutputStream out;

    public ProgressOutputStream(OutputStream outputStream) {
        out = outputStream;
    }

    public void setListener(ProgressListener lsn) {
        progressListener = lsn;
    }

    @Override
    public void close() throws IOException {
        if (out == null) {
            return;
        }
        out.close();
    }

    @Override
    public void flush() throws IOException {
        if (out == null) {
            return;
        }
        out.flush();
    }

    @Override
    public void write(int oneByte) throws IOException {
        if (out == null) {
            return;
        }
        // The count is updated before the underlying write, so a failing write still counts its
        // bytes.
        writtenBytes += 1;
        out.write(oneByte);
        if (progressListener != null) {
            progressListener.onProgress(writtenBytes);
        }
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        if (out == null) {
            return;
        }
        writtenBytes += buffer.length;
        out.write(buffer);
        if (progressListener != null) {
            progressListener.onProgress(writtenBytes);
        }
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        if (out == null) {
            return;
        }
        // Adds count rather than the whole buffer length, so only the written slice counts.
        writtenBytes += count;
        out.write(buffer, offset, count);
        if (progressListener != null) {
            progressListener.onProgress(writtenBytes);
        }
    }

    public interface ProgressListener {
        void onProgress(long writtenBytes);
    }
}

/*
 * Holds a group of log strings that LogSender collects, persists and uploads as one unit. Each
 * batch is written whole with Java serialization to a file named after its creation time in
 * milliseconds, and loading reads such a file back into a fresh batch. A batch asks to be flushed
 * once it is older than 30 seconds or holds 15 logs. Its file is deleted after a successful
 * upload.
 */
package com.uc.logger;

import android.util.Log;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.uc.stats.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class LogBatch extends ArrayList implements Serializable {

    private final static long serialVersionUID = -4455186569855880385l;
    private final static int MAX_AGE_SECONDS = 30;
    private final static int MAX_SIZE = 15;


    private long createdTime = System.currentTimeMillis() / 1000;
    private String fileName = String.valueOf(System.currentTimeMillis());

    /**
     * Routes every add through appendLog, so a non-String argument fails with ClassCastException.
     */
    @Override
    public boolean add(Object o) {
        return appendLog((String) o);
    }

    LogBatch() { }

    /**
     * Gives the absolute difference from now in whole seconds. For example, created at 1000 with
     * now at 1031 gives 1000 - 1031 = -31, which is returned as 31.
     */
    private long getAgeSeconds() {
        long age = createdTime - System.currentTimeMillis() / 1000;
        if (age < 0 ) {
            age = -age;
        }
        return age;
    }

    /**
     * For example, a 5-second-old batch of 15 logs flushes on size, and a 31-second-old batch of 3
     * logs flushes on age.
     */
    boolean shouldFlush() {
        return getAgeSeconds() > MAX_AGE_SECONDS || size() >= MAX_SIZE;
    }

    public boolean appendLog(String log) {
        return super.add(log);
    }

    private boolean appendAll(LogBatch logs) {
        super.addAll(logs);
        return true;
    }

    /**
     * Overwrites the same file on each call, so the file holds the whole batch as of the latest
     * successful save. Failures are only printed.
     */
    void save(File dir) {
        File file = new File(dir, fileName);
        ObjectOutputStream oos = null;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(this);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        } finally {
            FileUtils.closeQuietly(oos);
            FileUtils.closeQuietly(fos);
        }
    }

    /**
     * Keeps the given file name so that later saves and deletes hit the same file. createdTime
     * stays at load time, so a reloaded batch ages from when it was loaded. On failure the batch
     * stays empty, which loadPendingFiles treats as a file to delete.
     */
    void load(File dir, String fileName) {
        this.fileName = fileName;
        File file = new File(dir, this.fileName);
        FileInputStream fis = null;
        ObjectInputStream in = null;
        try {
            fis = new FileInputStream(file);
            in = new ObjectInputStream(fis);
            appendAll((LogBatch) in.readObject());
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        } finally {
            FileUtils.closeQuietly(in);
            FileUtils.closeQuietly(fis);
        }
    }

    void deleteFiles(File root) {
        File file = new File(root, fileName);
        deleteRecursive(file);
    }

    private void deleteRecursive(File root) {
        try {
            if (root != null && root.exists()) {
                if (root.isFile()) {
                    deleteFile(root);
                } else if (root.isDirectory()) {
                    File[] files = root.listFiles();
                    if (files != null) {
                        for (File file : files) {
                            deleteRecursive(file);
                        }
                    }
                    deleteFile(root);
                }
            }
        } catch (Exception ignore) {}
    }

    private void deleteFile(File file) {
        if (file != null && file.exists()) {
            boolean deleted = file.delete();
            if (!deleted) {
                Log.d("mack_log", "File.delete() failed: " + file.getAbsolutePath());
            }
        }
    }
}

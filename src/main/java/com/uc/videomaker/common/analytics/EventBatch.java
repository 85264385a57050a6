/*
 * A serializable list of events that records its last update time in seconds and a file name taken
 * from its creation time in milliseconds. Adding events refreshes that time, which drives the rule
 * in shouldUpload. saveTo writes the whole batch as one serialized object into the given
 * directory. loadFrom reads such a file, copies its events and ID into this instance and adopts
 * that file's name, so later saveTo or deleteFrom calls target the same file.
 */
package com.uc.videomaker.common.analytics;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.uc.videomaker.utils.files.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

class EventBatch extends ArrayList implements Serializable {
    /**
     * A fixed UID lets files written earlier deserialize as long as the class layout stays
     * compatible.
     */
    private static final long serialVersionUID = -6944937163722293767L;
    public String batchId;
    /**
     * Seconds since the epoch, refreshed on every add.
     */
    long lastUpdated = System.currentTimeMillis() / 1000;
    /**
     * Millisecond timestamp used as the file name inside the directory passed to saveTo, loadFrom
     * and deleteFrom.
     */
    String fileName = String.valueOf(System.currentTimeMillis());

    /**
     * Plain add calls are routed through addEvent so that they also refresh lastUpdated; the
     * argument must be an ArrayList or the cast throws.
     */
    @Override
    public boolean add(Object object) {
        return addEvent((ArrayList) object);
    }

    /**
     * The absolute value keeps the age positive even if the clock has moved backwards.
     */
    long ageSeconds() {
        long ret = (lastUpdated - System.currentTimeMillis() / 1000);
        return ret < 0 ? -ret : ret;
    }

    /**
     * Example: a batch with 11 events is due at once, while a batch with 3 events becomes due 61 s
     * after its last add.
     */
    boolean shouldUpload() {
        if (ageSeconds() > 60L) return true;
        return size() > 10;
    }

    public boolean addEvent(ArrayList<String> event) {
        lastUpdated = System.currentTimeMillis() / 1000;
        return super.add(event);
    }

    /**
     * addAll goes straight to the superclass, so the elements bypass addEvent and lastUpdated is
     * set only once.
     */
    public boolean addAllEvents(EventBatch batch) {
        lastUpdated = System.currentTimeMillis() / 1000;
        super.addAll(batch);
        return true;
    }

    void saveTo(File parent) {
        final File file = new File(parent, fileName);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            ObjectOutputStream out = new ObjectOutputStream(fos);
            out.writeObject(this);
            out.close();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        } finally {
            StreamUtils.closeQuietly(fos);
        }
    }

    /**
     * On failure the exception is printed and this batch keeps whatever it already held, while
     * fileName already points at the file, so deleteFrom removes it.
     */
    void loadFrom(File parent, String name) {
        fileName = name;
        final File file = new File(parent, fileName);
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            ObjectInputStream in = new ObjectInputStream(fis);
            final EventBatch loadedBatch = (EventBatch) in.readObject();
            addAllEvents(loadedBatch);
            //give this batch previous ID
            batchId = loadedBatch.batchId;
            in.close();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        } finally {
            StreamUtils.closeQuietly(fis);
        }
    }

    void deleteFrom(File parent) {
        final File file = new File(parent, fileName);
        file.delete();
    }

}

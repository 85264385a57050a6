/*
 * Groups events into batches, saves each batch to a file in the log directory, and moves finished
 * batches to a send queue. A daemon timer calls flush every 60 seconds, and addEvent calls it
 * after each event, so batches are closed both by age and by size. On construction, batch files
 * left from earlier runs are loaded back into the queue and empty ones are deleted. Each flush
 * sends at most the oldest queued batch, and deletes its file only after sendBatch has set the
 * sent flag.
 */
package com.uc.videomaker.common.analytics;

import android.util.Log;

import com.uc.videomaker.base.VideoMakerApplication;
import com.uc.videomaker.common.device.DeviceInfo;
import com.uc.videomaker.common.device.PathConfig;
import com.uc.videomaker.utils.network.NetworkUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

class AnalyticsUploader {

    /**
     * Open batch that receives new events; it is null until the first event arrives and again
     * after it has been queued.
     */
    private EventBatch currentBatch;
    /**
     * FIFO of closed batches with the oldest at index 0; it also serves as the lock around queue
     * changes.
     */
    private ArrayList<EventBatch> pendingBatches;
    private File storageDir;
    /**
     * Set by sendBatch on success and cleared by flush once the batch has been removed; while it
     * is true, flush skips sending.
     */
    private boolean sent = false;

    AnalyticsUploader() {
        pendingBatches = new ArrayList<>();
        // A daemon timer does not keep the process alive; its first run is after 60 s and then
        // every 60 s.
        new Timer(true).schedule(new TimerTask() {
            @Override
            public void run() {
                flush();
            }
        }, 60000L, 60000L);

        // reload batches that were saved to disk earlier
        storageDir = new File(PathConfig.getLogDir());
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        // listFiles returns null when the directory cannot be listed, for example if mkdirs
        // failed.
        File[] fileList = storageDir.listFiles();
        if (fileList == null) {
            return;
        }
        for (File file : fileList) {
            if (file != null && file.exists() && file.isFile()) {
                EventBatch batch = new EventBatch();
                // If the file cannot be read, the batch stays empty and its file is deleted
                // instead of queued.
                batch.loadFrom(storageDir, file.getName());
                if (batch.size() == 0) {
                    batch.deleteFrom(storageDir);
                } else {
                    pendingBatches.add(batch);
                }
            }
        }

    }

    /**
     * Each event becomes a JSON object with action_code, network_type and log_time taken from
     * indices 0 to 2. A log_content object is added from the remaining pairs when there are any.
     * Any exception while building returns early and leaves sent false, so the batch stays at the
     * head of the queue.
     */
    void sendBatch(EventBatch batch) {
        if (DeviceInfo.debug) {
            Log.w("AnalyticsService", "sendToServer count=" + batch.size());
        }
        try {
            JSONArray js = new JSONArray();
            for (Iterator iterator = batch.iterator(); iterator.hasNext(); ) {
                ArrayList<String> event = (ArrayList) iterator.next();
                JSONObject action = new JSONObject();
                action.put("action_code", event.get(0));
                action.put("network_type", event.get(1));
                action.put("log_time", event.get(2));
                if (DeviceInfo.debug) {
                    Log.w("AnalyticsService", "send action:" + action.toString());
                }
                if (event.size() > 3) {
                    JSONObject params = new JSONObject();
                    for (int i = 3; i < event.size(); i = i + 2) {
                        params.put(event.get(i), event.get(i + 1));
                    }
                    //put log_content
                    action.put("log_content", params);
                }
                js.put(action);
            }
            js.toString();
        } catch (Exception e) {
            return;
        }
        sent = true;
    }

    /**
     * The batch file is rewritten after every event so the copy on disk matches memory.
     */
    public synchronized void addEvent(ArrayList<String> event) {
        if (currentBatch == null) {
            currentBatch = new EventBatch();
            // The UUID is the batch's identity; it is serialized with the batch and restored by
            // loadFrom.
            currentBatch.batchId = String.valueOf(UUID.randomUUID());
        }
        currentBatch.addEvent(event);
        currentBatch.saveTo(storageDir);
        flush();
    }

    synchronized void flush() {
        // shouldUpload closes a batch once it holds more than 10 events or 60 s have passed since
        // its last event. If the queue already holds 200 batches, the closed batch is not queued,
        // yet currentBatch is still cleared. Its file then stays on disk and is loaded by the next
        // constructor run.
        if (currentBatch != null && currentBatch.shouldUpload()) {
            synchronized (pendingBatches) {
                if (pendingBatches.size() < 200) {
                    pendingBatches.add(currentBatch);
                }
            }
            currentBatch = null;
        }
        if (sent) {
            return;
        }
        // Without a network, queued batches wait for the next flush, triggered by the timer or by
        // a new event.
        if (!NetworkUtils.isConnected(VideoMakerApplication.getAppContext())) {
            return;
        }

        synchronized (pendingBatches) {
            if (pendingBatches.size() != 0) {
                EventBatch batch = pendingBatches.get(0);
                sendBatch(batch);
                // Removal and file deletion happen only after a successful send, so a failed batch
                // stays at the head and is retried.
                if (sent) {
                    pendingBatches.remove(0);
                    batch.deleteFrom(storageDir);
                    sent = false;
                }
            }
        }
    }
}

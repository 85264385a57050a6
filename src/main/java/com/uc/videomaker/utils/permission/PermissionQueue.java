/*
 * Runs permission requests one at a time so only one system dialog is outstanding. request builds
 * a PermissionRequest and dispatcher; tasks that need the user are enqueued, and dispatchNext
 * executes the head while activeRequestCode marks it busy. The head stays queued during its
 * request so getCallback can find it when the result arrives, and cancel removes it and starts the
 * next.
 */
package com.uc.videomaker.utils.permission;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public final class PermissionQueue {
	private static int requestCounter = 0;
	/**
	 * Codes run 0, 1, 2 and return to 0 after 65534 because of the modulo with 0xFFFF; the counter
	 * is shared by all queues.
	 */
	static synchronized int nextRequestCode() {
		return requestCounter++ % 0xFFFF;
	}
	
	public static class Entry {
		public int requestCode;
		public PermissionTask callback;
		public Entry(int requestCode, PermissionTask callback){
			this.requestCode = requestCode;
			this.callback = callback;
		}
	}
	
	/**
	 * -1 means no request is in progress.
	 */
	private int activeRequestCode = -1;
	private List<Entry> queue = new ArrayList<>();
	
	public PermissionQueue(){
		
	}
	
	
	public void request(Activity activity, String[] permissions, PermissionListener listener){ 
		int requestCode = nextRequestCode();
		PermissionRequest request = new PermissionRequest(activity, requestCode, permissions);
		PermissionDispatcher dispatcher = new PermissionDispatcher(request);
		dispatcher.setQueue(this);
		dispatcher.setListener(listener);
		dispatcher.start();
	}
	
	public synchronized void enqueue(int requestCode, PermissionTask callback) {
		Entry entry = new Entry(requestCode, callback);
		this.queue.add(entry);
		dispatchNext();
	}
	
	public synchronized void cancel(int requestCode){
		 
		if(this.queue.size() <= 0){
			return;
		}
		for(int i = this.queue.size() - 1; i >= 0; i--){
			Entry entry = this.queue.get(i);
			if(entry != null && entry.requestCode == requestCode){
				this.queue.remove(i);
			}
		}
		// The active marker is cleared even when the code matched no entry, then the next head is
		// started.
		activeRequestCode = -1;
		dispatchNext();
	}
	
	public PermissionTask getCallback(int requestCode){
		int size = this.queue.size();
		for(int i = 0; i < size; i++){
			Entry item = this.queue.get(i);
			if (item == null || item.requestCode != requestCode) {
				continue;
			}
			return item.callback;
		}
		return null;
	}
	
	// Starts the head of the queue unless a request is already in progress
	private boolean dispatchNext(){
		if(activeRequestCode != -1){
			return false;
		}
		if(this.queue.size() <= 0){
			return false;
		}
		Entry item = this.queue.get(0);
		if(item.callback == null){
			return false;
		}
		this.activeRequestCode = item.requestCode;
		item.callback.execute();
		return true;
	}
}

/*
 * Process-wide entry point for permission requests: requestPermissions hands work to one shared
 * PermissionQueue, and onPermissionsResult routes the system's answer back to the task that asked.
 * The task is found by request code, handled by its getType value, then removed from the queue so
 * the next waiting request starts.
 */
package com.uc.videomaker.utils.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PermissionsManager {
	
	public static PermissionsManager getInstance(){
		return InstanceHolder.instance;
	}
	
	/**
	 * The holder class defers building the singleton until getInstance first runs, and class
	 * initialization creates it once.
	 */
	private static class InstanceHolder{
		private static PermissionsManager instance = new PermissionsManager();
	}
	
	private PermissionQueue permissionQueue;
	private PermissionsManager(){
		permissionQueue = new PermissionQueue();
	}
	
	public void requestPermissions(Activity activity, String[] permissions, PermissionListener listener) {
		this.permissionQueue.request(activity, permissions, listener);
	}
	
	/**
	 * Feed this from the activity's permission result callback. With null or empty arrays it
	 * drops the active request and returns early, so the queue still advances.
	 */
	public void onPermissionsResult(Context context, int requestCode, String[] permissions, int[] grantResults) {
		if (permissions == null 
			|| grantResults == null 
			|| permissions.length == 0
			|| grantResults.length == 0 ) {
			permissionQueue.cancel(requestCode);
			return;
		}
		// Marks all returned permissions as requested before the callback lookup, even when no
		// task matches.
		PermissionUtils.markPermissionsRequested(context, permissions);
		PermissionTask callback = permissionQueue.getCallback(requestCode);
		// A code with no queued task returns here without calling cancel.
		if (callback == null) {
			return;
		}
		
		boolean allGranted = true;
		
		// Type 0 is treated as a ReflectiveAction and type 1 as a PermissionDispatcher; any other
		// type runs neither handler but is still cancelled.
		switch(callback.getType()){
		case 0:
			allGranted = allGranted & handleActionResult((ReflectiveAction)callback, permissions, grantResults);
			break;
		case 1:
			allGranted = allGranted & handleDispatcherResult((PermissionDispatcher)callback, permissions, grantResults);
			break;
		}
		
		Log.d("PermissionsManager", "onRequestPermissionsResult requestCode:" + requestCode + " allGranted:" + allGranted);
		permissionQueue.cancel(requestCode);
	}
	
	private boolean handleActionResult(ReflectiveAction action, String[] permissions, int[] grantResults){
		boolean allGranted = true;
		if(action != null){
			for (int grantResult : grantResults) {
				allGranted = allGranted & (grantResult == PackageManager.PERMISSION_GRANTED);
			}
			if( allGranted ){
				action.invoke();
			}else{
				action.dispatch();
			}
		}
		return allGranted;
	}
	
	private boolean handleDispatcherResult(PermissionDispatcher dispatcher, String[] permissions, int[] grantResults){
		boolean allGranted = true;
		if(dispatcher != null){
			List<String> deniedPermissions = new ArrayList<String>();
			for(int i = 0; i < grantResults.length; i++){
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
					// Results are paired by index with permissions; CAMERA and RECORD_AUDIO with
					// GRANTED and DENIED call onDenied with just RECORD_AUDIO.
					deniedPermissions.add(permissions[i]);
				}
			}
			allGranted = deniedPermissions.isEmpty();
			if( allGranted ){
				dispatcher.onGranted();
			}else{
				dispatcher.onDenied(deniedPermissions.toArray(new String[deniedPermissions.size()]));
			}
		}
		return allGranted;
	}
	
}

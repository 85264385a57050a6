/*
 * Holds the permissions for one request and records which are currently denied. checkAllGranted
 * must run first, since it refills deniedIndexes, and requestDeniedPermissions and
 * getDeniedPermissions work from that list; with no prior check nothing is requested.
 */
package com.uc.videomaker.utils.permission;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class PermissionRequest {
	private Activity activity;
	private int requestCode;
	private String[] permissions;
	private List<Integer> deniedIndexes;	
	
	public PermissionRequest(Activity activity, int requestCode, String[] permissions){
		this.activity = activity;
		this.requestCode = requestCode;
		this.permissions = permissions;
		this.deniedIndexes = new ArrayList();
	}	
	
	public boolean checkAllGranted(){
		// Cleared first so repeated checks do not accumulate indexes; before runtime permissions,
		// or with null permissions, the result is true with an empty list.
		this.deniedIndexes.clear();
		if(!PermissionUtils.isRuntimePermissionSupported()){
			return true;
		}
		boolean granted = true;
		int permCheck = PackageManager.PERMISSION_GRANTED;
		if (this.permissions != null) {
			for (int i = 0 ; i < this.permissions.length; i++) {
				permCheck = PermissionUtils.checkPermission(this.activity, this.permissions[i]);
				if (permCheck != PackageManager.PERMISSION_GRANTED) {
					this.deniedIndexes.add(i);
				}
			}
		}
		if (this.deniedIndexes.size() != 0) {
			granted = false;
		}
		return granted;
	}
	
	public String[] getDeniedPermissions(){
		String[] deniedPermissions = new String[deniedIndexes.size()];
		for(int i = 0; i < deniedPermissions.length; i++){
			// Example: for READ_EXTERNAL_STORAGE and WRITE_EXTERNAL_STORAGE with only the second
			// denied, deniedIndexes is [1] and the result holds just WRITE_EXTERNAL_STORAGE.
			deniedPermissions[i] = permissions[deniedIndexes.get(i)];
		}
		return deniedPermissions;
	}
	
	public void requestDeniedPermissions(){
		if(deniedIndexes.size() <= 0){
			return;
		}
		String[] permissions = getDeniedPermissions();
		PermissionUtils.requestPermissionsReflect(activity, permissions, requestCode);
	}
	
	public int getRequestCode(){
		return requestCode;
	}
}

/*
 * Callback receiving either success or the permissions the user denied.
 */
package com.uc.videomaker.utils.permission;

public interface PermissionListener {
	public void onGranted();
	public void onDenied(String[] permissions);
}

/*
 * Named sets of Android runtime permission strings for checking and requesting together;
 * STORAGE_PERMISSIONS backs PermissionUtils.hasStoragePermissions.
 */
package com.uc.videomaker.utils.permission;

import android.Manifest;

public class PermissionGroups {
	public static final String[] STORAGE_PERMISSIONS = new String[] {
		Manifest.permission.READ_EXTERNAL_STORAGE,
		Manifest.permission.WRITE_EXTERNAL_STORAGE
	};
	/**
	 * Fine and coarse location are checked or requested together.
	 */
	public static final String[] LOCATION_PERMISSIONS = new String[]{
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};
	public static final String[] CAMERA_PERMISSIONS = new String[]{
		Manifest.permission.CAMERA
	};
	public static final String[] MICROPHONE_PERMISSIONS = new String[]{
		Manifest.permission.RECORD_AUDIO	
	};
	public static final String[] SMS_READ_PERMISSIONS = new String[]{
		Manifest.permission.READ_SMS	
	};
	/**
	 * Reading plus receiving SMS, while SMS_READ_PERMISSIONS covers reading only.
	 */
	public static final String[] SMS_PERMISSIONS = new String[]{
		Manifest.permission.READ_SMS,
		Manifest.permission.RECEIVE_SMS	
	};
	public static final String[] PHONE_CALL_PERMISSIONS = new String[]{
		Manifest.permission.CALL_PHONE	
	};
	public static final String[] PHONE_STATE_PERMISSIONS = new String[]{
		Manifest.permission.READ_PHONE_STATE,
	};
	/**
	 * Camera and microphone combined so both are checked or requested in one call.
	 */
	public static final String[] CAMERA_AUDIO_PERMISSIONS = new String[] {
	    Manifest.permission.CAMERA,
	    Manifest.permission.RECORD_AUDIO
	};
}

/*
 * Static helpers for Android runtime permissions. Checks and requests call the Context or Activity
 * methods by reflection, looked up once and cached in static fields; a reflective failure counts
 * as denied for checks and is ignored for requests. Before runtime permissions every permission
 * counts as granted. Requested permissions are recorded through PreferenceUtils.
 */
package com.uc.videomaker.utils.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.uc.videomaker.utils.prefs.PreferenceUtils;

import java.lang.reflect.Method;

public class PermissionUtils {
    /**
     * True on Android M and later, and also when the build codename is MNC.
     */
    private static boolean marshmallowOrLater = "MNC".equals(Build.VERSION.CODENAME) ||
	      Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    static String permissionValuesKey = "permission_values";
    private static Method checkSelfPermissionMethod;
    private static Method requestPermissionsMethod;
    private static Method cachedMethod;

    public static boolean isRuntimePermissionSupported() {
        return marshmallowOrLater;
    }

    static int checkPermission(Context c, String permission) {
        if (!isRuntimePermissionSupported()) {
            return PackageManager.PERMISSION_GRANTED;
        }

        if (c == null) {
            return PackageManager.PERMISSION_DENIED;
        }

        try {
            if (checkSelfPermissionMethod == null) {
                // The Method is found from the first context's class and reused for every later
                // call.
                checkSelfPermissionMethod = c.getClass().getMethod("checkSelfPermission", String.class);
                checkSelfPermissionMethod.setAccessible(true);
            }
            // A null result or failing invoke ends in the catch and yields PERMISSION_DENIED
            // below.
            return (int) checkSelfPermissionMethod.invoke(c, permission);
        } catch (Exception e) {
        	
        }
        return PackageManager.PERMISSION_DENIED;

    }

    /**
     * synchronized serializes the lazy lookup of the cached Method; a null activity or any
     * reflective failure means no request is made and no error is reported.
     */
    synchronized static void requestPermissionsReflect(Activity a, String[] permissions, int requestCode) {
        if (a == null) {
            return;
        }
        try {           
            if (requestPermissionsMethod == null) {
                requestPermissionsMethod = a.getClass().getMethod("requestPermissions", String[].class, int.class);
                requestPermissionsMethod.setAccessible(true);
            }
            requestPermissionsMethod.invoke(a, permissions, requestCode);
        } catch (Exception e) {

        }
    }
    
    public static boolean hasPermission(Context c, String permission){
    	return checkPermission(c, permission) == PackageManager.PERMISSION_GRANTED;
    }
    
    public static boolean hasAllPermissions(Context c, String[] permissions){
    	// A null or empty list returns false rather than true.
    	if(permissions == null || permissions.length <= 0){
    		return false;
    	}
    	boolean has = true;
    	for(int i = 0; i < permissions.length; i++){
    		if(!hasPermission(c, permissions[i])){
    			has = false;
    			break;
    		}
    	}
    	return has;
    }
   
    public static boolean hasStoragePermissions(Context c){
    	return hasAllPermissions(c, PermissionGroups.STORAGE_PERMISSIONS);
    }
    
    static void markPermissionRequested(Context c, String permission) {
    	// Stores false with the permission string itself as the key.
    	PreferenceUtils.put(c, permission, Boolean.valueOf(false));
    }

    static void markPermissionsRequested(Context c, String[] permissions) {
        if (permissions == null) {
            return;
        }
        for (String p: permissions) {
        	markPermissionRequested(c, p);
        }
    }
    
}

/*
 * Unit run by PermissionQueue; getType tells PermissionsManager how to route its results.
 */
package com.uc.videomaker.utils.permission;

public interface PermissionTask {
	void execute();
	
	int getType();
}

/*
 * Base for tasks that run a stored method on a target by reflection: PermissionsManager calls
 * invoke when every permission was granted, otherwise dispatch, which hands the stored args to
 * onArgsReady.
 */
package com.uc.videomaker.utils.permission;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class ReflectiveAction<T> implements PermissionTask, InvocationHandler {
	private T target;
	private Method method;
	private Object[] args;
	
	void invoke(){
		if(method != null){
			try {
				method.invoke(target, args);
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			}
		}
	}
	
	void dispatch(){
		if(args != null){
			onArgsReady(args);
		}
	}
	
	protected abstract void onArgsReady(Object[] args);
}

/*
 * Wraps one PermissionRequest as a queue task: start reports success at once when nothing is
 * denied, otherwise enqueues itself, or does nothing if no queue is set. The queue later calls
 * execute to ask for the denied permissions, and results return through onGranted and onDenied to
 * the listener.
 */
package com.uc.videomaker.utils.permission;

public class PermissionDispatcher implements PermissionListener, PermissionTask {
	private PermissionRequest request;
	private PermissionQueue queue;
	private PermissionListener listener;
	
	public PermissionDispatcher(PermissionRequest request){
		this.request = request;
	}	
	
	public void setQueue(PermissionQueue queue) {
		this.queue = queue;
	}
	
	public void start() {
		if(request == null){
			return;
		}
		if(!request.checkAllGranted()){
			if (this.queue != null) {
				this.queue.enqueue(request.getRequestCode(), this);
			}
		}else{
			this.onGranted();
		}
	}
	
	@Override
	public void execute() {
		if(this.request != null){
			this.request.requestDeniedPermissions();
		}
	}
	
	public PermissionListener setListener(PermissionListener listener){
		return this.listener = listener;
	}
	
	@Override
	public void onGranted() {
		if(this.listener != null){
			this.listener.onGranted();
		}
	}

	@Override
	public void onDenied(String[] permissions) {
		if(this.listener != null){
			this.listener.onDenied(permissions);
		}
	}
	
	@Override
	public int getType(){
		// Type 1 routes results to the dispatcher handler in PermissionsManager.
		return 1;
	}
}

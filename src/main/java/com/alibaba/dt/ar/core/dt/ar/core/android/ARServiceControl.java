/*
 * Creates the native AR service through ArJniWrapper once SDKInitHandler holds two inputs. One is
 * the parameter content from a POST that init runs on a background thread; the other is the fov
 * that JavaCameraView publishes under MESSAGE_CODE_CAMERA_FOV. destroy tears the service down on
 * another thread and clears the flags, so a later init waits for both inputs again.
 */
package com.alibaba.dt.ar.core.dt.ar.core.android;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alibaba.ailabs.ar.androidar.utils.ArLog;
import com.alibaba.dt.ar.core.ArJniWrapper;
import com.alibaba.dt.ar.core.dt.ar.core.android.request.ParamRequest;

import java.lang.ref.WeakReference;

public class ARServiceControl {
	public static final String TAG = "ARServiceControl";

	private String mParContent;
	/**
	 * Kept apart from mParContent because a failed POST still delivers its message, with null
	 * content, and that still counts as arrived.
	 */
	private volatile boolean mHasParContent = false;
	/**
	 * Stays at -1 until a fov message arrives; the handler requires a value above 0 before
	 * creating the service.
	 */
	private float mFov = -1;
	private volatile boolean mIsCreateService = false;

	
	SDKInitHandler mSDKInitHandler = null;

	private volatile boolean isInit = false;
	
	String mExternDir = null;


	ArJniWrapper mJniWrapper = null;
	public ARServiceControl(){
		mJniWrapper = new ArJniWrapper();
	}
	public ArJniWrapper getJniWrapper(){
		return mJniWrapper;
	}
	

	public boolean isReady(){
		return mIsCreateService;
	}
	/**
	 * Synchronized and guarded by isInit, so repeated calls do nothing until destroy's thread has
	 * cleared the flag.
	 */
	public synchronized void init(final JavaCameraView view){
		ArLog.d(TAG,"want to init ARServiceControl");
		if(!isInit){
			ArLog.d(TAG,"truely init ARServiceControl");
			mSDKInitHandler = new SDKInitHandler(this);
			view.AddHandler(mSDKInitHandler);
				// Uses the external cache when storage is mounted or not removable, or the
				// internal cache if getExternalCacheDir returns null; the path goes to
				// CreateService.
				if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {  
				    //外部存储可用
					mExternDir = (view.getContext().getExternalCacheDir() != null ? view.getContext().getExternalCacheDir() : view.getContext().getCacheDir()).getPath();
				}else{
					mExternDir = view.getContext().getCacheDir().getPath();
				}

				
				new Thread(new Runnable() {
					  @Override
					  public void run() {
						  ParamRequest paramRequest = new ParamRequest();
						  String result = null;
						  try{
							  result = paramRequest.doPost();  
						  }catch(Exception e){
							  ArLog.d(TAG,"send message exception when init ARServiceControl:"+ e);
						  } 
						  // Posted even when doPost threw, leaving obj null, so the handler still
						  // marks content as received.
						  Message msg = Message.obtain(mSDKInitHandler, MessageCode.MESSAGE_CODE_PAR_CONTENT);
						  msg.obj = result;
						  mSDKInitHandler.sendMessage(msg);
					  }  
				}).start(); 

			isInit = true;			
		}
	}

	public void destroy(){
		synchronized(this){
				if(isInit){
						// Stops detection, then the service, then deletes it; the flags are
						// cleared only after these native calls return, so isReady stays true
						// during teardown.
						new Thread(new Runnable() {
				            @Override
				            public void run() {
				    			Log.e("bobtest", "start destroy");
				                mJniWrapper.enableDetectRequest(false);
				    			mJniWrapper.StopService();					
				                mJniWrapper.DeleteService();
				    			isInit = false;
				    			mIsCreateService = false;
				    			// the next init waits for its own parameter content
				    			mHasParContent = false;
				                Log.e("bobtest", "end destroy");
				            }
				        }).start();
				}
			}
	}

	public Handler getInitHandler(){
		return mSDKInitHandler;
	}
	
	private static class SDKInitHandler extends Handler {
	        private final WeakReference<ARServiceControl> mParent;

	        public SDKInitHandler (ARServiceControl parent) {
	            mParent = new WeakReference<ARServiceControl>(parent);
	        }

	        @Override
	        public void handleMessage (Message msg) {
	            ARServiceControl parent = mParent.get();
	            if (parent == null) {
	                return;
	            }
	            if(msg.what == MessageCode.MESSAGE_CODE_CAMERA_FOV){
	            	parent.mFov = (Float)msg.obj;
            	}else if(msg.what == MessageCode.MESSAGE_CODE_PAR_CONTENT){
            		parent.mHasParContent = true;
	            	parent.mParContent = (String)msg.obj;
	            	ArLog.d("parContent",parent.mParContent);
	            }
	            // the service is created once both the fov and the parameter content are known, and
	            // not once destroy has run
	            if(parent.isInit && parent.mFov > 0 && parent.mHasParContent && !parent.isReady())
	            	parent.CreateArService();
	        }
	}	
	
	/**
	 * Passes 0, the fov, the content and the cache path to CreateService, then starts the service;
	 * mIsCreateService is set afterwards, which keeps the handler from creating it a second time.
	 */
	private void CreateArService() {
		ArLog.d(TAG,"CreateArService fov = " + mFov + ",mParContent = " + mParContent + ",cachePath = "
				+mExternDir);

		ArLog.d(TAG, "fov=" + mFov);
		mJniWrapper.CreateService(0, mFov, mParContent,mExternDir);
		mJniWrapper.StartService();
		mIsCreateService = true;
	}
	
	
	
}

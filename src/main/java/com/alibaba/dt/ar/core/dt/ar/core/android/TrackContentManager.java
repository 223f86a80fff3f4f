/*
 * Holds the content for the tracked target: a map from show-object name to an ImageBitmap that
 * ImageFetcher fills, plus a map of per-target configurations fetched in the background.
 * asyncConfigTask puts an empty TargetObject placeholder under the name before it starts
 * TargetConfigTask. The callback then either replaces that placeholder with a filled object, or
 * removes it on failure. clearAll drops both maps under the targetsConfig lock, so a late callback
 * for a cleared name finds no placeholder and is ignored.
 */
package com.alibaba.dt.ar.core.dt.ar.core.android;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.alibaba.ailabs.ar.androidar.target.ITargetConfigCallback;
import com.alibaba.ailabs.ar.androidar.target.TargetConfigTask;
import com.alibaba.dt.ar.core.dt.ar.core.android.image.ImageBitmap;
import com.alibaba.dt.ar.core.dt.ar.core.android.image.ImageFetcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 图像内容Manager
 * 
 */
public class TrackContentManager {
    /**
     * <key: mShowObject.mName, value: image bitmap>
     */
    private Map<String, ImageBitmap> imageContent = new HashMap<String, ImageBitmap>();
    /**
     * The empty start value has length 0, so the first updateShowObjects call always rebuilds the
     * image map.
     */
    private String currentTargetName = "";
    private ImageFetcher imageFetcher = null;
    /**
     * Holds an unfilled placeholder while a fetch is pending and a filled TargetObject with
     * bUpdateDone true after success; its monitor also serves as the lock for config updates.
     */
    Map<String, TargetObject> targetsConfig = new HashMap<String, TargetObject>();
    private static final String TARGET_CONFIG_URL = "https://ar-config.example/api/theme/get/config?targetName=";
    
	public TrackContentManager(ImageFetcher imageFetcher) {
		this.imageFetcher = imageFetcher;
	}
	public String getCurrentTargetName() {
	    return currentTargetName;
	}
	/**
	 * 更新显示的数据
	 * @param targetName
	 * @param objs
	 */
	public void updateShowObjects(String targetName, ShowObject[] objs){
		// A different target, or a name of length 0 or 1, rebuilds the image map; the same longer
		// name is skipped.
		if (!targetName.equals(currentTargetName) || targetName.length()<=1) {
			// Returning here keeps the previous images and target name instead of clearing them.
			if (objs == null) {
				return;
			}
			
			imageContent.clear();
			currentTargetName = targetName;
			for (ShowObject obj: objs) {
				// Only images, audio, texts and buttons carry an image to fetch; other types get no
				// map entry.
				if (obj.mType == ShowObject.TYPE_OBJECT_IMAGE || obj.mType == ShowObject.TYPE_OBJECT_AUDIO
						|| obj.mType == ShowObject.TYPE_OBJECT_TEXT || obj.mType == ShowObject.TYPE_OBJECT_BUTTON) {
					ImageBitmap bitmap = new ImageBitmap();
					imageFetcher.loadImage(obj.mImgUrl, bitmap);
					// The holder is stored right after the load call; getBitmap yields null until
					// its drawable is set, and a repeated mName replaces the earlier entry.
					imageContent.put(obj.mName, bitmap);
				}
			}
		}
	}
	
	public void clearAll() {
	    synchronized(targetsConfig) {
    	    imageContent.clear();
    	    currentTargetName = "";
    	    targetsConfig.clear();
	    }
	}
	
	/**
	 * Null is returned for an unknown name, a holder without a drawable yet, or a drawable that is
	 * not a BitmapDrawable.
	 */
	public Bitmap getBitmap(String objName) {
		if (imageContent.containsKey(objName)) {
			Drawable drawable = imageContent.get(objName).getDrawable();
			if (drawable == null) {
				return null;
			}
			if (drawable instanceof BitmapDrawable) {
				return ((BitmapDrawable)drawable).getBitmap();
			}
		}
		return null;
	}
	@SuppressWarnings("unused")
	private void saveBitmap(Bitmap bitmap){
		String path="/sdcard/test2";
		File f = new File(path, "11.PNG");
        try {
			OutputStream fOut = new FileOutputStream(f);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
			fOut.flush();
			fOut.close();
		} catch (Exception e) { 	
		} 
	}
	
	private ITargetConfigCallback targetConfigCallback = new ITargetConfigCallback() {

        @Override
        public void onSuccess(String name, TargetConfig cfg, ShowObject[] objs) {
            // A null config leaves the placeholder in place, so updateConfigTask will not request
            // that name again.
            if (cfg != null ) {
                synchronized(targetsConfig) {
                    if (!targetsConfig.containsKey(name)) { // 已经被抛弃了
                       return;
                    }
                    // A new object replaces the placeholder, so a caller still holding the
                    // placeholder sees no bUpdateDone change.
                    TargetObject targetObj = new TargetObject(name);
                    targetObj.mConfig = cfg;
                    targetObj.mShowObjs = objs;
                    targetObj.bUpdateDone = true;
                    targetsConfig.put(name, targetObj);
                }
            }
        }

        @Override
        public void onFail(String name) {
            synchronized(targetsConfig) {
                // Removing the entry lets a later updateConfigTask call retry the name.
                targetsConfig.remove(name);
            }
        }

    };

	public void updateConfigTask(String targetName) {
		// A pending placeholder or a finished entry both block a new request.
		if (!targetsConfig.containsKey(targetName)) {
			asyncConfigTask(targetName);
		}
	}

	public TargetObject getTargetConfig(String targetName) {
	    synchronized(targetsConfig) {
    		if (targetsConfig.containsKey(targetName)) {
    			return targetsConfig.get(targetName);
    		}
    		else return null;
	    }
	}

	public void asyncConfigTask(String targetName) {
	    synchronized(targetsConfig) {
	        // The placeholder must exist before the task runs, or onSuccess would treat the result
	        // as discarded.
	        targetsConfig.put(targetName, new TargetObject(targetName));
	    }
	    TargetConfigTask task = new TargetConfigTask(targetConfigCallback, targetName);
	    // The target name is appended to the fixed prefix without URL encoding.
	    task.execute(TARGET_CONFIG_URL + targetName);
	}

	
}

/*
 * An ARSurfaceView that also reports taps to its ArActivity while moving on-screen video is shown,
 * and passes book download results to the renderer on the GL thread.
 */
package com.alibaba.ailabs.ar.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.alibaba.ailabs.ar.activity.ArActivity;

import java.lang.ref.WeakReference;

public class FireEyeSurfaceView extends ARSurfaceView{

    /**
     * Weak, so the view does not keep the activity alive; it stays null when the context is not an
     * ArActivity, which turns the tap hook off.
     */
    private WeakReference<ArActivity> arActivityWeakReference = null;

    public FireEyeSurfaceView(Context context) {
        super(context);

        if(context instanceof ArActivity){
            arActivityWeakReference = new WeakReference<>((ArActivity)context);
        }
    }

    public FireEyeSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if(context instanceof ArActivity){
            arActivityWeakReference = new WeakReference<>((ArActivity)context);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if(mRenderer !=null && mRenderer.isCurrentShowObjsVideo()
                && mRenderer.isCurrentShowObjsMoveOnScreen()
                && arActivityWeakReference!=null && arActivityWeakReference.get()!=null) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    // The activity is told first, then the same event still goes to the parent so
                    // the native game sees the touch.
                    arActivityWeakReference.get().onClickMediaControlPad();
                }
            }
        }

        return super.onTouchEvent(event);
    }

    public void handleBookDownloadCompleted(final String targetName, final String path){
        if(mRenderer!=null){
            // Queued so the renderer handles the download on the GL thread; with no renderer,
            // nothing is queued.
            this.queueEvent(new Runnable() {
                public void run() {
                    mRenderer.handleBookContentDownloadComplete(targetName, path);
                }
            });
        }
    }
}

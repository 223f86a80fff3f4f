/*
 * A GLSurfaceView that hosts the AR renderer and a native Game, and relays lifecycle, touch and
 * callback calls to them. init builds the renderer, fixes an EGL config through ConfigChooser and
 * creates the Game. After that, every Game call is queued with queueEvent so it runs on the GL
 * thread, while camera and media state on the renderer are changed from the calling thread.
 * onPause saves camera and tracking state that onResume and
 * isLastStateRenderingAndMarkerNotTracking read back, and destroyGL tears the Game down once and
 * waits briefly for it.
 */
package com.alibaba.ailabs.ar.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.alibaba.ailabs.ar.R;
import com.alibaba.ailabs.ar.core.ArRenderer;
import com.alibaba.ailabs.ar.media.MediaControl;
import com.alibaba.ailabs.ar.result.callback.OnFpsCallback;
import com.alibaba.ailabs.ar.result.callback.OnMediaCallback;
import com.alibaba.ailabs.ar.result.callback.OnRecognizeCallback;
import com.alibaba.ailabs.ar.result.callback.OnWebViewCallback;
import com.alibaba.ailabs.ar.utils.ArLog;
import com.alibaba.aivex.Game;
import com.alibaba.aivex.Platform;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public class ARSurfaceView extends GLSurfaceView {
    
    private static final String TAG = ARSurfaceView.class.getSimpleName();
    /**
     * Picks an EGL config with the requested channel, depth and stencil sizes, lowering MSAA and
     * then depth until the driver offers one.
     */
    public static class ConfigChooser implements GLSurfaceView.EGLConfigChooser {


        private static int EGL_OPENGL_ES2_BIT = 4;
        /**
         * Key and value pairs ended by EGL_NONE; chooseConfig overwrites the values at the odd
         * indices on each try. The array is static, so every ConfigChooser writes to the same one.
         */
        private static int[] s_configAttribs =
                {
                        EGL10.EGL_SAMPLE_BUFFERS,         1,
                        EGL10.EGL_SAMPLES,                4,
                        EGL10.EGL_DEPTH_SIZE,             24,
                        EGL10.EGL_RED_SIZE,               8,
                        EGL10.EGL_GREEN_SIZE,             8,
                        EGL10.EGL_BLUE_SIZE,              8,
                        EGL10.EGL_ALPHA_SIZE,             8,
                        EGL10.EGL_STENCIL_SIZE,           8,
                        EGL10.EGL_RENDERABLE_TYPE,        EGL_OPENGL_ES2_BIT,
                        EGL10.EGL_NONE
                };
        /**
         * Only a depth of 24 turns on the 16-bit depth fallback; any other depth is used as given.
         */
        public ConfigChooser(int r, int g, int b, int a, int depth, int stencil, int msaa) {
            mRedSize = r;
            mGreenSize = g;
            mBlueSize = b;
            mAlphaSize = a;
            mDepthSize = depth;
            mStencilSize = stencil;
            mSamples = msaa;
        }

        @Override
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {

            int[] num_config = new int[1];

            int[] depthSizes = new int[]{24, 16};
            boolean success = false;
            EGLConfig[] config = new EGLConfig[1];

            // The outer loop tries depth 24 and then 16; with a fixed depth, both passes ask for
            // the same size.
            for (int i = 0; i < depthSizes.length; i++) {
                // Each pass restarts from the full sample count, so MSAA lowered in the first pass
                // is raised again for the 16-bit depth pass.
                s_configAttribs[1] = mSamples > 0 ? 1 : 0;
                s_configAttribs[3] = mSamples;
                s_configAttribs[5] = mDepthSize == 24 ? depthSizes[i] : mDepthSize;
                s_configAttribs[7] = mRedSize;
                s_configAttribs[9] = mGreenSize;
                s_configAttribs[11] = mBlueSize;
                s_configAttribs[13] = mAlphaSize;
                s_configAttribs[15] = mStencilSize;


                // No EGL config available for this config, reduce MSAA samples and retry
                if (egl.eglChooseConfig(display, s_configAttribs, config, 1, num_config) && num_config[0] > 0) {
                    success = true;
                    break;
                } else if (mSamples > 0) {
                    // Samples are halved until a config matches: with 2 the tries are 1 and then 0
                    // (no multisampling); with 4 they are 2, 1 and 0. The loop stops after the 0
                    // try.
                    for (int samples = mSamples; samples > 0;) {
                        samples /= 2;
                        s_configAttribs[1] = samples > 0 ? 1 : 0;
                        s_configAttribs[3] = samples;

                        if (egl.eglChooseConfig(display, s_configAttribs, config, 1, num_config) &&
                                num_config[0] > 0) {
                            success = true;
                            break;
                        }
                    }
                    
                    // Leaves the depth loop only on a match, so a failure here moves on to depth
                    // 16.
                    if (success) {
                        break;
                    }
                }
            }

            // Neither depth nor any sample count matched; the exception leaves chooseConfig
            // instead of a null config being returned.
            if (!success) {
                throw new IllegalArgumentException("No configs match configSpec");
            }

            return config[0];
        }

        protected int mRedSize;
        protected int mGreenSize;
        protected int mBlueSize;
        protected int mAlphaSize;
        protected int mDepthSize;
        protected int mStencilSize;
        protected int mSamples;
    }


    /**
     * Owns the Game instance in its public game field; null checks guard each delegate below.
     */
    protected ArRenderer mRenderer = null;

    //记录最后一帧是否在渲染摄像机图像
    private boolean lastFrameCameraRenderState = true;
    //把最后一帧的marker追踪状态存下来
    private boolean lastFrameMarkerTrackingState = false;
    // 防止GL线程销毁多次的标志位
    private boolean isGLDestroy = false;

    public ARSurfaceView(Context context) {
        super(context);

        init();
    }

    public ARSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    /**
     * The client version and config chooser are set before setRenderer, which GLSurfaceView
     * requires; the Game is created last, once the renderer exists.
     */
    private void init() {
        ArLog.d(TAG,"initRenderer");
        mRenderer = new ArRenderer(getContext().getCacheDir().getPath());
        setEGLContextClientVersion(2);
        // RGBA 8-bit, depth 24 with a 16-bit fallback, stencil 8, and 2x MSAA that can drop to
        // none.
        setEGLConfigChooser(new ConfigChooser(8,8,8,8,24,8,2));
        getHolder().setFormat(PixelFormat.RGBA_8888);
        setRenderer(mRenderer);
        setBackgroundResource(R.color.colorTrans);
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

        createNativeGame();
    }


    /**
     * host create native Game
     */
    private void createNativeGame() {
        // Creates the Game only when none exists; a second call only logs.
        if (mRenderer != null && mRenderer.game == null) {
            mRenderer.game = new Game(getContext());
        } else {
            Log.e(TAG, "createNativeGame failed as mRenderer == null or mRenderer.game != null");
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        ArLog.d(TAG,">>>>> surfaceCreated <<<<<");
        super.surfaceCreated(holder);
    }


    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int w, int h) {
        ArLog.d(TAG,">>>>> SurfaceChanged <<<<<");
        super.surfaceChanged(surfaceHolder, format, w, h);
    }


    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        ArLog.d(TAG,">>>>> surfaceDestroyed <<<<<");
        super.surfaceDestroyed(holder);
    }

    @Override
    public void onResume() {
        ArLog.d(TAG,">>>>> onResume");
        super.onResume();
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        // Game calls go through queueEvent so they run on the GL thread, after super.onResume has
        // restarted it.
        queueEvent(new Runnable() {
            @Override public void run() {
                if(mRenderer!=null && mRenderer.game !=null){
                    mRenderer.game.resume();
                }
            }
        });
        if(mRenderer!=null){
            // Restores what onPause saved: if the camera was rendering then, stop-rendering is set
            // back to false. Before any pause the saved state is true, so rendering is on.
            mRenderer.setStopCameraRendering(!lastFrameCameraRenderState);
            mRenderer.resumeMediaPlay();
        }
        
        ArLog.d(TAG,"<<<<< onResume");
        
    }

    @Override
    public void onPause() {
        ArLog.d(TAG,">>>>> onPause");
        // The GL thread is not paused here, only switched to on-demand rendering below, so this
        // queued pause can still run.
        queueEvent(new Runnable() {
            @Override public void run() {
                if(mRenderer!=null && mRenderer.game !=null){
                    mRenderer.game.pause();
                }
            }
        });
        if(mRenderer!=null){
            mRenderer.pauseMediaPlay();
            // Both states are saved before camera rendering is forced off; reading them after that
            // would always record the camera as stopped.
            lastFrameCameraRenderState = !mRenderer.isStopCameraRendering();
            lastFrameMarkerTrackingState = mRenderer.isStateTracking();
            mRenderer.setStopCameraRendering(true);
        }
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        ArLog.d(TAG,"<<<<< onPause");

    }

    /**
     * Pauses the Game again on the GL thread and marks media as in the background, without
     * touching camera state.
     */
    public void onStop(){
        ArLog.d(TAG,">>>>> onStop");
        queueEvent(new Runnable() {
            @Override public void run() {
                if(mRenderer!=null && mRenderer.game !=null){
                    mRenderer.game.pause();
                }
            }
        });
        if(mRenderer!=null){
            mRenderer.setMediaPlayEnterBackground(true);
        }
        ArLog.d(TAG,"<<<<< onStop");

    }

    public void onDestroy(){
        ArLog.d(TAG,">>>>> onDestroy");
        // The game is destroyed on the GL thread before serialization and media teardown on the
        // calling thread.
        destroyGL();
        if(mRenderer!=null){
            mRenderer.startSerialize();
            mRenderer.destroyMediaPlay();
        }
        ArLog.d(TAG,"<<<<< onDestroy");


    }

    /**
     * Runs its teardown at most once per view, guarded by isGLDestroy.
     */
    public void destroyGL(){
        if(!isGLDestroy) {
            // The view leaves its window next, and the GL thread then ends without running what
            // is still queued, so the teardown is waited for.
            final CountDownLatch destroyed = new CountDownLatch(1);
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    if (mRenderer != null && mRenderer.game != null) {
                        mRenderer.game.pause();
                        mRenderer.game.destroy();
                        mRenderer.game = null;

                    }
                    destroyed.countDown();
                }
            });
            // The flag is set before waiting, so even a timed-out wait does not let a later call
            // queue a second teardown.
            isGLDestroy = true;
            try {
                // Waits at most one second; on timeout or interrupt it returns anyway, and the
                // interrupt flag is restored for the caller.
                destroyed.await(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * 判断上一帧状态是否在渲染AR，即摄像机Overlay状态，且上一帧marker不在追踪状态
     */
    public boolean isLastStateRenderingAndMarkerNotTracking() {
        // True when, at the last onPause, the camera was rendering and no marker was tracked; with
        // no pause yet, the defaults also give true.
        return !lastFrameMarkerTrackingState && lastFrameCameraRenderState;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The event object is reused after this method returns, so values are copied out now for
        // the Runnables that run later on the GL thread.
        int pointerNumber = event.getPointerCount();

        final int[] ids = new int[pointerNumber];
        final float[] xs = new float[pointerNumber];
        final float[] ys = new float[pointerNumber];
        for (int i = 0; i < pointerNumber; ++i) {
            ids[i] = event.getPointerId(i);
            xs[i] = event.getX(i);
            ys[i] = event.getY(i);
        }


        // Only down and up events for the first and extra pointers are forwarded; moves and
        // cancels are consumed without reaching Platform.
        switch (event.getAction() & MotionEvent.ACTION_MASK){
            case MotionEvent.ACTION_DOWN:{
                final int idDown = event.getPointerId(0);
                final float xDown = xs[0];
                final float yDown = ys[0];
                this.queueEvent(new Runnable() {
                    public void run() {
                        Platform.actionDown(idDown, xDown, yDown);
                    }
                });
                break;
            }

            case MotionEvent.ACTION_UP:{
                final int idUp = event.getPointerId(0);
                final float xUp = xs[0];
                final float yUp = ys[0];
                this.queueEvent(new Runnable() {
                    public void run() {
                        Platform.actionUp(idUp,xUp,yUp);
                    }
                });
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN:{
                // The pointer index sits above ACTION_POINTER_INDEX_SHIFT: a second finger down
                // gives action 0x105, and 0x105 >> 8 is 1.
                final int indexPointerDown = event.getAction() >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int idPointerDown = event.getPointerId(indexPointerDown);
                final float xPointerDown = event.getX(indexPointerDown);
                final float yPointerDown = event.getY(indexPointerDown);
                this.queueEvent(new Runnable() {
                    public void run() {
                        Platform.actionPointerDown(idPointerDown, xPointerDown, yPointerDown);
                    }
                });
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:{
                final int indexPointUp = event.getAction() >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int idPointerUp = event.getPointerId(indexPointUp);
                final float xPointerUp = event.getX(indexPointUp);
                final float yPointerUp = event.getY(indexPointUp);
                this.queueEvent(new Runnable() {
                    public void run() {
                        Platform.actionPointerUp(idPointerUp,xPointerUp,yPointerUp);
                    }
                });
                break;
            }
        }

        // Returns true for every event, so this view keeps receiving the rest of each gesture.
        return true;
    }

    public MediaControl getVideoControl(){
        // Null when there is no renderer, so callers must check.
        return mRenderer != null ? mRenderer.getMediaControl() : null;
    }

    public boolean isCurrentShowObjsVideo(){
        return mRenderer != null ? mRenderer.isCurrentShowObjsVideo() : false;
    }

    public boolean isCurrentShowObjsMoveOnScreen(){
        return mRenderer != null ? mRenderer.isCurrentShowObjsMoveOnScreen() : false;
    }

    public boolean isCurrentShowObjsModel(){
        return mRenderer != null ? mRenderer.isCurrentShowObjsModel() : false;
    }

    public boolean isCurrentTargetAlwaysShow(){
        return mRenderer != null ? mRenderer.isCurrentTargetAlwaysShow() : false;
    }

    public void initTrackHandler(Handler h){
        if(mRenderer!=null){
            mRenderer.initTrackHandler(h);
        }
    }

    public boolean setOnRecognizeCallback(OnRecognizeCallback callback){
        // False when there is no renderer; otherwise the renderer's own answer.
        return  mRenderer != null ? mRenderer.setOnRecognizeCallback(callback) : false;
    }

    public boolean setOnMediaCallback(OnMediaCallback callback){
        return mRenderer != null ? mRenderer.setOnMediaCallback(callback) : false;
    }

    public boolean setOnWebViewCallback(OnWebViewCallback callback){
        return mRenderer != null ? mRenderer.setOnWebViewCallback(callback) : false;
    }

    public void setOnFPSCallback(OnFpsCallback callback) {
        if (mRenderer != null) {
            mRenderer.setOnFPSCallback(callback);
        }
    }

    /**
     * 设置2D内容的显示模式
     */
    public void setDisplayModeFor2D(int type){
        if(mRenderer!=null){
            mRenderer.setDisplayModeFor2D(type);
        }
    }

    /**
     * Returns to scanning: requests a rescan, turns camera rendering back on and stops media.
     */
    public void turnBack(){
        if(mRenderer!=null){
            mRenderer.setRescan();
            mRenderer.setStopCameraRendering(false);
            mRenderer.stopMediaPlay();
        }
    }
}

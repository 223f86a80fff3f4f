/*
 * Hosts the AR renderer in a GLSurfaceView. initRenderer builds a JniGLRender and asks for an
 * OpenGL ES 2.0 context with an RGBA8888 surface, 16-bit depth and no stencil. It also sets the
 * view to draw only on request. destroy closes the native engine on the GL thread. initRenderer
 * has to be called before the surface is created, because GLSurfaceView accepts its renderer only
 * once.
 */
package com.alibaba.ailabs.ar.androidar.jnigl;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;

import com.alibaba.dt.ar.core.ArJniWrapper;

public class JniGLView extends GLSurfaceView {
  private static final String TAG = JniGLView.class.getSimpleName();

  protected JniGLRender mRenderer = null;
  protected ArJniWrapper mJniWrapper = null;

  public JniGLView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void initRenderer(ArJniWrapper jniWrapper) {
    mRenderer = new JniGLRender(getContext(), jniWrapper);
    mJniWrapper = jniWrapper;
    setEGLContextClientVersion(2);

    //8位
    setEGLConfigChooser(8, 8, 8, 8, 16 ,0);

    getHolder().setFormat(PixelFormat.RGBA_8888);

    this.setRenderer(mRenderer);
    // In this mode onDrawFrame runs only after requestRender, so callers drive the frames instead
    // of a continuous loop.
    this.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
  }

  public ArJniWrapper getJniWrapper() {
    return mJniWrapper;
  }

  public JniGLRender getRenderer() {
    return mRenderer;
  }

  private SurfaceHolder.Callback callback = new SurfaceHolder.Callback() {
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
      Log.d(TAG, "jni surface created************");
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
      Log.d(TAG, "jni surface changed*************");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
      Log.d(TAG, "jni surface destroy***********");
    }
  };

  public void destroy() {
    if (mRenderer != null) {
      // Queued so that closeEngine runs on the GL thread, in order with the onDrawFrame calls that
      // use the same engine handle.
      queueEvent(new Runnable() {
        @Override
        public void run() {
          mRenderer.closeEngine();
        }
      });
    }
  }
}

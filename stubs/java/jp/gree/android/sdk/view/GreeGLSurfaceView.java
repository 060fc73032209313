/*
 * Stand-in for the GREE SDK's GreeGLSurfaceView, which no registry serves: not the SDK. A
 * GLSurfaceView that is its own renderer, whose renderer methods do nothing.
 */
package jp.gree.android.sdk.view;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GreeGLSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer {
  public GreeGLSurfaceView(Context context) {
    super(context);
  }

  public void onSurfaceCreated(GL10 gl, EGLConfig config) {
  }

  public void onSurfaceChanged(GL10 gl, int w, int h) {
  }

  public void onDrawFrame(GL10 gl) {
  }
}

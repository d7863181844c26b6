/*
 * Creates and destroys EGL window surfaces for a GLSurfaceView. A failed creation always ends in a
 * RuntimeException, while a failed destroy is only logged.
 */
package com.motorola.moxie.common.egl;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class DefaultWindowSurfaceFactory implements GLSurfaceView.EGLWindowSurfaceFactory {

  private static final String TAG = "MoxieCommon-" + DefaultWindowSurfaceFactory.class.getSimpleName();

  @Override
  public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display, EGLConfig config, Object nativeWindow) {
    EGLSurface surface = egl.eglCreateWindowSurface(display, config, nativeWindow, null);
    // Maps EGL_NO_SURFACE to null so that one null check covers both ways creation can fail.
    if (surface == EGL10.EGL_NO_SURFACE) {
      surface = null;
    }

    if (surface == null) {
      // Error always throws, even when no EGL error is pending, so null is never returned.
      EGLUtil.Error("eglCreateWindowSurface", egl);
    }

    return surface;
  }

  @Override
  public void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface) {
    if (!egl.eglDestroySurface(display, surface)) {
      // Only logs the pending errors; the returned flag is ignored.
      EGLUtil.checkEglError("eglDestroySurface", egl);
    }
  }
}

package com.motorola.moxie.common.egl;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class DefaultContextFactory implements GLSurfaceView.EGLContextFactory {

  private static final String TAG = "MoxieCommon-" + DefaultContextFactory.class.getSimpleName();

  public static final int GLES_CONTEXT_VERSION_1_X = 0;

  public static final int GLES_CONTEXT_VERSION_2_X = 1;

  /**
   * Attribute key for the requested client API version in eglCreateContext.
   */
  private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

  private static final int[] EGL_2_X_ATTRS = { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };

  private final int[] mAttrs;
  private EGLContext mEglLastContext = null;

  /**
   * Creates a DefaultContextFactory that will request an OpenGL ES context of the specified version
   * 
   * @param contextVersion The OpenGL ES context version to request
   */
  public DefaultContextFactory(int contextVersion) {

    if (contextVersion != GLES_CONTEXT_VERSION_1_X && contextVersion != GLES_CONTEXT_VERSION_2_X) {
      throw new IllegalArgumentException("Unrecognized value passed for OpenGL ES 'contextVersion'");
    }

    // For ES 1.x the attribute list is null, which leaves EGL's default client version of 1.
    mAttrs = (contextVersion == GLES_CONTEXT_VERSION_2_X) ? EGL_2_X_ATTRS : null;
  }

  /**
   * Creates a DefaultContextFactory that will request a context as close as possible to the one described
   * 
   * @param useGLES2X If true, request an EGL context version of 2.0; else, request an EGL context version of 1.0
   */
  public DefaultContextFactory(boolean useGLES2X) {
    this(useGLES2X ? GLES_CONTEXT_VERSION_2_X : GLES_CONTEXT_VERSION_1_X);
  }

  @Override
  public EGLContext createContext(EGL10 egl, EGLDisplay eglDisplay, EGLConfig eglConfig) {
    // Drains and logs errors left by earlier calls, so they are not read as coming from
    // eglCreateContext. Check never throws.
    EGLUtil.Check("Before eglCreateContext", egl);
    EGLContext eglContext = egl.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, mAttrs);
    // A failed creation is only logged here; the returned value is still stored and returned.
    EGLUtil.Check("eglCreateContext", egl);
    // Holds only the most recent context. destroyContext does not clear it.
    mEglLastContext = eglContext;
    return eglContext;
  }

  public EGLContext getLastContext() {
    return mEglLastContext;
  }

  @Override
  public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {

    // Errors are read only when destruction reports failure, and then only logged.
    if (!egl.eglDestroyContext(display, context)) {
      EGLUtil.Check("eglDestroyContext", egl);
    }
  }
}

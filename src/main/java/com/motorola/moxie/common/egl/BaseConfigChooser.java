package com.motorola.moxie.common.egl;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Two-pass selection: ask EGL how many configs match the spec, fetch exactly that many, then let
 * the subclass pick one. Either an empty match list or a null pick throws.
 */
public abstract class BaseConfigChooser implements EGLConfigChooser {

  private static final String TAG = "MoxieCommon-" + BaseConfigChooser.class.getSimpleName();

  protected static final int EGL_OPENGL_ES2_BIT = 4;
  protected static final int EGL_OPENGL_ES3_BIT_KHR = 0x0040;

  protected final int[] mConfigSpec;
  private final boolean mTranslucent;
  /**
   * Scratch slot reused by every findConfigAttrib call, so one instance must not query from
   * several threads at once.
   */
  private final int[] mTempValueHolder = new int[1];

  /**
   * Creates a BaseConfigChooser with the specified config spec.
   *
   * @param configSpec EGL config specification to use.
   */
  public BaseConfigChooser(int[] configSpec, boolean translucent) {
    // Copied, so later changes to the caller's array do not alter the spec.
    mConfigSpec = configSpec.clone();
    mTranslucent = translucent;
  }

  @Override
  public boolean getWantTranslucency() {
    return mTranslucent;
  }

  /**
   * Choose a configuration that matches the configuration specification provided during construction.
   *
   * @param egl the EGL10 for the current display.
   * @param display the current display.
   * @return the chosen configuration; a RuntimeException is thrown if none can be chosen.
   */
  @Override
  public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {

    final int[] numConfigs = new int[1];
    // With a null array this pass only fills numConfigs with the count of matching configs.
    egl.eglChooseConfig(display, mConfigSpec, null, 0, numConfigs);
    final int numEGLConfigs = numConfigs[0];

    if (numEGLConfigs <= 0) {
      throw new RuntimeException(TAG + " No configs match configSpec");
    }

    EGLConfig[] configs = new EGLConfig[numEGLConfigs];
    egl.eglChooseConfig(display, mConfigSpec, configs, numEGLConfigs, numConfigs);
    final EGLConfig config = chooseConfig(egl, display, configs);
    if (config == null) {
      throw new RuntimeException(TAG + " No config chosen");
    }

    return config;
  }

  protected int findConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attrib, int defaultValue) {
    // Falls back to defaultValue when the query fails. Any EGL error it raises is left pending.
    return egl.eglGetConfigAttrib(display, config, attrib, mTempValueHolder) ? mTempValueHolder[0] : defaultValue;
  }

  /**
   * Implemented by derived classes to determine the configuration that best matches the requested configuration.
   *
   * @param egl the EGL10 for the current display.
   * @param display the current display.
   * @param configs the list of valid configurations that match the config spec passed in to the constructor.
   * @return the matched config, or null if none can be matched.
   */
  protected abstract EGLConfig chooseConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs);
}

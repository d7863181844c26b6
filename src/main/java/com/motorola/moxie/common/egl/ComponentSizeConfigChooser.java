package com.motorola.moxie.common.egl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Picks a config by component bit sizes. Alpha, depth and stencil set to DONTCARE are left out of
 * both the EGL spec and the matching below.
 */
public class ComponentSizeConfigChooser extends BaseConfigChooser {

  private static final String TAG = "MoxieCommon-" + ComponentSizeConfigChooser.class.getSimpleName();

  /**
   * Integer.MIN_VALUE cannot be a real bit size, so it serves as the "no requirement" marker.
   */
  public static final int DONTCARE = Integer.MIN_VALUE;

  private final int mRedSize;
  private final int mGreenSize;
  private final int mBlueSize;
  private final int mAlphaSize;
  private final int mDepthSize;
  private final int mStencilSize;
  private final int mConfigIdx;
  private final boolean mAllowBestMatch;

  /**
   * Creates an EGLConfigChooser for the requested component sizes. Unless best matching is allowed, the
   * configuration must match exactly. Any DONTCARE component specifications will be omitted from the
   * EGLConfig search specification.
   * 
   * @param allowBestMatch If true, the closest available match is accepted
   * @param redSize Size, in bits, of the red component, or DONTCARE
   * @param greenSize Size, in bits, of the green component, or DONTCARE
   * @param blueSize Size, in bits, of the blue component, or DONTCARE
   * @param alphaSize Size, in bits, of the alpha component, or DONTCARE
   * @param depthSize Size, in bits, of the depth component, or DONTCARE
   * @param stencilSize Size, in bits, of the stencil component, or DONTCARE
   * @param useGLES2X If true, request configs renderable with OpenGL ES 2.0/3.0
   */
  public ComponentSizeConfigChooser(boolean allowBestMatch, int redSize, int greenSize, int blueSize,
      int alphaSize, int depthSize, int stencilSize, boolean useGLES2X) {
    this(allowBestMatch, redSize, greenSize, blueSize, alphaSize, depthSize, stencilSize, useGLES2X, DONTCARE);
  }

  /**
   * Creates an EGLConfigChooser for the requested component sizes. Unless best matching is allowed, the
   * configuration must match exactly. Any DONTCARE component specifications will be omitted from the
   * EGLConfig search specification.
   * 
   * @param allowBestMatch If true, the closest available match is accepted
   * @param redSize Size, in bits, of the red component, or DONTCARE
   * @param greenSize Size, in bits, of the green component, or DONTCARE
   * @param blueSize Size, in bits, of the blue component, or DONTCARE
   * @param alphaSize Size, in bits, of the alpha component, or DONTCARE
   * @param depthSize Size, in bits, of the depth component, or DONTCARE
   * @param stencilSize Size, in bits, of the stencil component, or DONTCARE
   * @param useGLES2X If true, request configs renderable with OpenGL ES 2.0/3.0
   * @param configIdx Desired config index. If not within index range, use first best match
   */
  public ComponentSizeConfigChooser(boolean allowBestMatch, int redSize, int greenSize, int blueSize,
      int alphaSize, int depthSize, int stencilSize, boolean useGLES2X, int configIdx) {

    // The surface counts as translucent only for a positive alpha size. Both 0 and DONTCARE give
    // an opaque chooser.
    super(buildConfigSpec(redSize, greenSize, blueSize, alphaSize, depthSize, stencilSize, useGLES2X), alphaSize > 0);
    mAllowBestMatch = allowBestMatch;
    mRedSize = redSize;
    mGreenSize = greenSize;
    mBlueSize = blueSize;
    mAlphaSize = alphaSize;
    mDepthSize = depthSize;
    mStencilSize = stencilSize;
    mConfigIdx = configIdx;
  }

  /**
   * Choose a configuration that matches the configuration specification provided during construction.
   * Component sizes are matched exactly unless best matching is allowed, in which case the matches are
   * sorted by their distance from the requested sizes.
   *
   * @param egl the EGL10 for the current display.
   * @param display the current display.
   * @param configs the list of valid configurations that match the config spec passed in to the constructor.
   * @return the matched config, or null if none can be matched.
   */
  @Override
  public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
    List<MatchingConfig> matchingConfigs = new ArrayList<>(configs.length);
    for (EGLConfig config : configs) {
      findConfigAttrib(egl, display, config, EGL10.EGL_CONFIG_ID, -1);
      // Configs that cannot back a window surface are skipped.
      if ((findConfigAttrib(egl, display, config, EGL10.EGL_SURFACE_TYPE, 0) & EGL10.EGL_WINDOW_BIT) == 0) {
        continue;
      }

      if (findConfigAttrib(egl, display, config, EGL10.EGL_CONFIG_CAVEAT, EGL10.EGL_NONE) == EGL10.EGL_SLOW_CONFIG) {
        // Reject slow configs
        continue;
      }

      // Find a config that has the specified depth size if it's set, or return the config with the closest depth
      // match.
      if (mDepthSize != DONTCARE) {
        int foundDepth = findConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
        // Less depth than requested always rejects the config. More depth is accepted only with
        // best matching, and it adds nothing to the distance, so 24 bits ties with an exact 16.
        if (foundDepth < mDepthSize || (!mAllowBestMatch && foundDepth > mDepthSize)) {
          continue;
        }
      }

      // Find a config that has the specified stencil size if it's set, or return the config with the closest stencil
      // match.
      if (mStencilSize != DONTCARE) {
        int foundStencil = findConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);
        // Same rule as depth: too little stencil rejects the config, and extra stencil is free
        // under best matching.
        if (foundStencil < mStencilSize || (!mAllowBestMatch && foundStencil > mStencilSize)) {
          continue;
        }
      }

      // The distance is the sum of the per-channel bit differences. For example, requesting 5/6/5
      // and finding 8/8/8 gives 3 + 2 + 3 = 8.
      int r = findConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
      int g = findConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
      int b = findConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);

      // distance will be 0 for an exact match, otherwise, rgb is refined to the closest
      // available match
      int distance = Math.abs(r - mRedSize) + Math.abs(g - mGreenSize) + Math.abs(b - mBlueSize);

      // Unlike depth and stencil, an alpha size that differs either way is only penalised, never
      // rejected.
      if (mAlphaSize != DONTCARE) {
        int foundAlpha = findConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);
        distance += Math.abs(foundAlpha - mAlphaSize);
      }

      // Without best matching only distance 0 is kept, so the sort and index below choose among
      // exact matches.
      if (mAllowBestMatch || distance == 0) {
        matchingConfigs.add(new MatchingConfig(distance, config));
      }
    }

    // Collections.sort is stable, so configs with equal distances keep the order EGL returned them
    // in.
    Collections.sort(matchingConfigs);
    // Returns null when nothing matched. An mConfigIdx outside [0, size), including DONTCARE,
    // falls back to the closest match at index 0.
    return matchingConfigs.size() == 0 ? null
        : matchingConfigs.get(mConfigIdx >= 0 && mConfigIdx < matchingConfigs.size() ? mConfigIdx : 0).mEGLConfig;
  }

  /**
   * Returns an EGL_NONE-terminated list of key/value pairs. Red, green and blue are always
   * present, alpha, depth and stencil only when not DONTCARE, and multisampling is always
   * requested off.
   */
  private static final int[] buildConfigSpec(int r, int g, int b, int a, int d, int s, boolean useGLES2X) {
    List<Integer> tmpSpec = new ArrayList<>(32);
    tmpSpec.add(EGL10.EGL_RED_SIZE);
    tmpSpec.add(r);
    tmpSpec.add(EGL10.EGL_GREEN_SIZE);
    tmpSpec.add(g);
    tmpSpec.add(EGL10.EGL_BLUE_SIZE);
    tmpSpec.add(b);

    if (a != DONTCARE) {
      tmpSpec.add(EGL10.EGL_ALPHA_SIZE);
      tmpSpec.add(a);
    }

    if (d != DONTCARE) {
      tmpSpec.add(EGL10.EGL_DEPTH_SIZE);
      tmpSpec.add(d);
    }

    if (s != DONTCARE) {
      tmpSpec.add(EGL10.EGL_STENCIL_SIZE);
      tmpSpec.add(s);
    }

    tmpSpec.add(EGL10.EGL_SAMPLE_BUFFERS);
    tmpSpec.add(0);
    tmpSpec.add(EGL10.EGL_SAMPLES);
    tmpSpec.add(0);
    if (useGLES2X) {
      tmpSpec.add(EGL10.EGL_RENDERABLE_TYPE);
      tmpSpec.add(EGL_OPENGL_ES2_BIT);
    }
    tmpSpec.add(EGL10.EGL_NONE);

    int[] configSpec = new int[tmpSpec.size()];
    int idx = 0;
    for (Integer val : tmpSpec) {
      configSpec[idx++] = val.intValue();
    }

    return configSpec;
  }

  /**
   * Pairs a config with its distance so the candidates can be sorted.
   */
  private static final class MatchingConfig implements Comparable<MatchingConfig> {
    public final int mDistance;
    public final EGLConfig mEGLConfig;

    public MatchingConfig(int distance, EGLConfig eglConfig) {
      super();
      mDistance = distance;
      mEGLConfig = eglConfig;
    }

    @Override
    public int compareTo(MatchingConfig another) {
      // Sorts in ascending order, so the closest config comes first.
      return mDistance - another.mDistance;
    }
  }
}

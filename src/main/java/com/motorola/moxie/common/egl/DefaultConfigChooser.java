package com.motorola.moxie.common.egl;

/**
 * Always passes allowBestMatch = true, so an inexact but closest config is taken rather than none.
 */
public class DefaultConfigChooser extends ComponentSizeConfigChooser {

  private static final String TAG = "MoxieCommon-" + DefaultConfigChooser.class.getSimpleName();

  /**
   * Creates an EGLConfigChooser that will pick a config as close as possible to the requested configuration.
   * 
   * @param translucent If true, request an RGBA 8888 config; else, request an RGB 565 config without alpha
   * @param depth Size, in bits, of the depth buffer to request
   * @param stencil Size, in bits, of the stencil buffer to request
   * @param useGLES2X If true, request configs renderable with OpenGL ES 2.0/3.0
   */
  public DefaultConfigChooser(boolean translucent, int depth, int stencil, boolean useGLES2X) {
    this(translucent, depth, stencil, useGLES2X, DONTCARE);
  }

  /**
   * Creates an EGLConfigChooser that will pick a config as close as possible to the requested configuration.
   * 
   * @param translucent If true, request an RGBA 8888 config; else, request an RGB 565 config without alpha
   * @param depth Size, in bits, of the depth buffer to request
   * @param stencil Size, in bits, of the stencil buffer to request
   * @param useGLES2X If true, request configs renderable with OpenGL ES 2.0/3.0
   * @param configIdx Desired config index. If not within index range, use first best match
   */
  public DefaultConfigChooser(boolean translucent, int depth, int stencil, boolean useGLES2X, int configIdx) {
    // Translucent requests RGBA 8888; otherwise RGB 565 with alpha 0. Because 0 is not DONTCARE,
    // alpha still enters the spec and the distance, and the chooser reports no translucency.
    super(true, translucent ? 8 : 5, translucent ? 8 : 6, translucent ? 8 : 5,
        translucent ? 8 : 0, depth, stencil, useGLES2X, configIdx);
  }
}

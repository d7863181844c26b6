/*
 * Adds a query for whether the chosen surface should be translucent.
 */
package com.motorola.moxie.common.egl;

import android.opengl.GLSurfaceView;

public interface EGLConfigChooser extends GLSurfaceView.EGLConfigChooser {

  boolean getWantTranslucency();

}

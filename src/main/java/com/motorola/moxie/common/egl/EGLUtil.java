package com.motorola.moxie.common.egl;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public abstract class EGLUtil {

  private static final String TAG = "MoxieCommon-" + EGLUtil.class.getSimpleName();

  /**
   * Must stay index-aligned with configAttributeNames, since printConfig pairs the two by
   * position. The TRANSPARENT values run downward so red, green and blue line up with their names.
   */
  private static final int[] namedConfigAttributes = { 0x3020, // EGL_BUFFER_SIZE
      0x3021, // EGL_ALPHA_SIZE
      0x3022, // EGL_BLUE_SIZE
      0x3023, // EGL_GREEN_SIZE
      0x3024, // EGL_RED_SIZE
      0x3025, // EGL_DEPTH_SIZE
      0x3026, // EGL_STENCIL_SIZE
      0x3027, // EGL_CONFIG_CAVEAT
      0x3028, // EGL_CONFIG_ID
      0x3029, // EGL_LEVEL
      0x302A, // EGL_MAX_PBUFFER_HEIGHT
      0x302B, // EGL_MAX_PBUFFER_PIXELS
      0x302C, // EGL_MAX_PBUFFER_WIDTH
      0x302D, // EGL_NATIVE_RENDERABLE
      0x302E, // EGL_NATIVE_VISUAL_ID
      0x302F, // EGL_NATIVE_VISUAL_TYPE
      0x3031, // EGL_SAMPLES
      0x3032, // EGL_SAMPLE_BUFFERS
      0x3033, // EGL_SURFACE_TYPE
      0x3034, // EGL_TRANSPARENT_TYPE
      0x3037, // EGL_TRANSPARENT_RED_VALUE
      0x3036, // EGL_TRANSPARENT_GREEN_VALUE
      0x3035, // EGL_TRANSPARENT_BLUE_VALUE
      0x3039, // EGL_BIND_TO_TEXTURE_RGB
      0x303A, // EGL_BIND_TO_TEXTURE_RGBA
      0x303B, // EGL_MIN_SWAP_INTERVAL
      0x303C, // EGL_MAX_SWAP_INTERVAL
      0x303D, // EGL_LUMINANCE_SIZE
      0x303E, // EGL_ALPHA_MASK_SIZE
      0x303F, // EGL_COLOR_BUFFER_TYPE
      0x3040, // EGL_RENDERABLE_TYPE
      0x3042 // EGL_CONFORMANT
  };

  /**
   * Same order and length as namedConfigAttributes. A shorter array makes printConfig throw
   * ArrayIndexOutOfBoundsException.
   */
  private static final String[] configAttributeNames = { "EGL_BUFFER_SIZE", "EGL_ALPHA_SIZE", "EGL_BLUE_SIZE",
      "EGL_GREEN_SIZE", "EGL_RED_SIZE", "EGL_DEPTH_SIZE", "EGL_STENCIL_SIZE", "EGL_CONFIG_CAVEAT", "EGL_CONFIG_ID",
      "EGL_LEVEL", "EGL_MAX_PBUFFER_HEIGHT", "EGL_MAX_PBUFFER_PIXELS", "EGL_MAX_PBUFFER_WIDTH",
      "EGL_NATIVE_RENDERABLE", "EGL_NATIVE_VISUAL_ID", "EGL_NATIVE_VISUAL_TYPE", "EGL_SAMPLES", "EGL_SAMPLE_BUFFERS",
      "EGL_SURFACE_TYPE", "EGL_TRANSPARENT_TYPE", "EGL_TRANSPARENT_RED_VALUE", "EGL_TRANSPARENT_GREEN_VALUE",
      "EGL_TRANSPARENT_BLUE_VALUE", "EGL_BIND_TO_TEXTURE_RGB", "EGL_BIND_TO_TEXTURE_RGBA", "EGL_MIN_SWAP_INTERVAL",
      "EGL_MAX_SWAP_INTERVAL", "EGL_LUMINANCE_SIZE", "EGL_ALPHA_MASK_SIZE", "EGL_COLOR_BUFFER_TYPE",
      "EGL_RENDERABLE_TYPE", "EGL_CONFORMANT" };

  /**
   * Codes missing from this map are reported as <unrecognized>.
   */
  private static final Map<Integer, String> sErrorNameMap = new HashMap<>(128);

  static {
    sErrorNameMap.put(EGL10.EGL_SUCCESS, "EGL_SUCCESS");
    sErrorNameMap.put(EGL10.EGL_NOT_INITIALIZED, "EGL_NOT_INITIALIZED");
    sErrorNameMap.put(EGL10.EGL_BAD_ACCESS, "EGL_BAD_ACCESS");
    sErrorNameMap.put(EGL10.EGL_BAD_ALLOC, "EGL_BAD_ALLOC");
    sErrorNameMap.put(EGL10.EGL_BAD_ATTRIBUTE, "EGL_BAD_ATTRIBUTE");
    sErrorNameMap.put(EGL11.EGL_BAD_CONTEXT, "EGL_BAD_CONTEXT");
    sErrorNameMap.put(EGL10.EGL_BAD_CONFIG, "EGL_BAD_CONFIG");
    sErrorNameMap.put(EGL10.EGL_BAD_CURRENT_SURFACE, "EGL_BAD_CURRENT_SURFACE");
    sErrorNameMap.put(EGL10.EGL_BAD_DISPLAY, "EGL_BAD_DISPLAY");
    sErrorNameMap.put(EGL10.EGL_BAD_SURFACE, "EGL_BAD_SURFACE");
    sErrorNameMap.put(EGL10.EGL_BAD_MATCH, "EGL_BAD_MATCH");
    sErrorNameMap.put(EGL10.EGL_BAD_PARAMETER, "EGL_BAD_PARAMETER");
    sErrorNameMap.put(EGL10.EGL_BAD_NATIVE_PIXMAP, "EGL_BAD_NATIVE_PIXMAP");
    sErrorNameMap.put(EGL10.EGL_BAD_NATIVE_WINDOW, "EGL_BAD_NATIVE_WINDOW");
    sErrorNameMap.put(EGL11.EGL_CONTEXT_LOST, "EGL_CONTEXT_LOST");
  }

  /**
   * Convenience method to verify nothing has taken place up until this point with regards to the
   * current EGL context (prompt is thrown as only part of the error message), or the EGL context is
   * successfully set and ready for drawing.
   * 
   * @param prompt The internal error prompt to display on error.
   * @param egl The EGL10 instance used to get the EGL error
   */
  public static void Verify(String prompt, EGL10 egl) {
    // Throws only if an EGL error was pending; all pending errors are drained and logged first.
    Verify(prompt, false, egl);
  }

  /**
   * Convenience method to report a severe error with regards to a GL context; always throws.
   * 
   * @param prompt The internal error prompt to display on error.
   * @param egl The EGL10 instance used to get the EGL error
   */
  public static void Error(String prompt, EGL10 egl) {
    // Always throws. With no pending error the message reads "<unknown code>".
    Verify(prompt, true, egl);
  }

  /**
   * Convenience method to report a severe error with regards to a GL context; always throws.
   * 
   * @param egl The EGL10 instance used to get the EGL error
   */
  public static void Error(int error, String prompt, EGL10 egl) {
    // EGL_SUCCESS here means no error was queued. Both branches throw, so this method never
    // returns normally.
    if (error == EGL10.EGL_SUCCESS) {
      throw new RuntimeException(String.format("EGL error <unknown code>: %s", prompt));
    }
    else {
      throw new RuntimeException(String.format("EGL error %d - 0x%x - '%s': %s", error, error,
          getErrorName(error), prompt));
    }
  }

  /**
   * Reads eglGetError until it reports EGL_SUCCESS and logs each error. Returns the last error
   * read, or EGL_SUCCESS if none. Never throws.
   */
  public static int Check(String prompt, EGL10 egl) {
    int retError = EGL10.EGL_SUCCESS;
    int error = EGL10.EGL_NONE;

    while ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS) {
      // Update the return error
      retError = error;
      Log.e(TAG, String.format("EGL error %d - 0x%x - '%s': %s", error, error, getErrorName(error), prompt));
    }

    return retError;
  }

  /**
   * Convenience method to verify nothing has taken place up until this point with regards to the current EGL context (prompt
   * is thrown as only part of the error message), or the EGL context is successfully set and ready for drawing.
   * 
   * @param prompt The internal error prompt to display on error.
   * @param abort If true, a RuntimeException is thrown even when no error is pending
   * @param egl The EGL10 instance used to get the EGL error
   */
  public static void Verify(String prompt, boolean abort, EGL10 egl) {
    int error = Check(prompt, egl);
    // If there was an error, throw a RuntimeException to notify the user
    // something went wrong
    if ((EGL10.EGL_SUCCESS != error) || abort) {
      // When abort is set and nothing was pending, error is still EGL_SUCCESS and the thrown
      // message reads "<unknown code>".
      Error(error, prompt, egl);
    }
  }

  /**
   * True if any error was pending. The error is logged, not thrown.
   */
  public static boolean checkEglError(String prompt, EGL10 egl) {
    return EGL10.EGL_SUCCESS != Check(prompt, egl);
  }

  public static String getErrorName(int error) {
    return (sErrorNameMap.containsKey(error) ? sErrorNameMap.get(error) : "<unrecognized>");
  }

  /**
   * Prints the attributes for each configuration available to the current EGL instance
   * 
   * @param egl The EGL10 interface to print the configuration attributes for
   */
  public static void printConfigs(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {

    // Logs every config in array order; an empty array logs nothing.
    for (EGLConfig cfg : configs) {
      printConfig(egl, display, cfg);
    }
  }

  /**
   * Prints the attributes for a particular configuration available to the current EGL instance
   * 
   * @param egl The EGL10 interface to print the configuration attributes for
   */
  public static void printConfig(EGL10 egl, EGLDisplay display, EGLConfig config) {

    // One-slot buffer reused for every attribute query.
    int[] value = new int[1];
    for (int i = 0; i < namedConfigAttributes.length; i++) {
      int attr = namedConfigAttributes[i];
      String name = configAttributeNames[i];
      if (egl.eglGetConfigAttrib(display, config, attr, value)) {
        Log.v(TAG, "  " + name + ": " + value[0]);
      }
      else {
        Log.e(TAG, "  " + name + ": failed");
        // On failure, drains and logs the EGL error, then goes on with the next attribute.
        checkEglError("After eglGetConfigAttrib", egl);
      }
    }
  }
}

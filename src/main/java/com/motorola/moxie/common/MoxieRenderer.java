/*
 * Drives OpenGL rendering for a GLSurfaceView and optionally captures a frame to a Bitmap. Each
 * lifecycle callback first goes to an optional listener; its boolean result decides whether the
 * matching native setup, resize, draw or teardown runs. The native layer identifies this renderer
 * by its hash code. Each frame runs the pre-draw runnable, then the listener and native draw, then
 * a one-shot pixel capture, then the post-draw runnable. requestCapture arms the capture, the next
 * onDrawFrame fills it, and getLastCapture returns it.
 */
package com.motorola.moxie.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import java.nio.Buffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MoxieRenderer implements GLSurfaceView.Renderer {
    private static final String TAG = "MoxieCommon-" + MoxieRenderer.class.getSimpleName();

    /**
     * May be null; when set, a false return from any of its callbacks skips the matching native
     * step.
     */
    private MoxieView.Listener mListener;
    private Context mContext;

    /**
     * Either may be null; the pre-draw runnable runs before anything else in a frame and the
     * post-draw one after the capture.
     */
    private Runnable mPreDrawRunnable, mPostDrawRunnable;

    /**
     * One-shot flag: set by requestCapture and cleared by the frame that performs the capture.
     */
    private boolean mCaptureNextRender;

    /**
     * Null until the first capture completes; each later capture replaces it.
     */
    private Bitmap mLastRenderCapture;

    /**
     * Holds Integer.MIN_VALUE until the first onSurfaceChanged; the capture uses it as the read
     * size.
     */
    private int mWidth = Integer.MIN_VALUE;
    private int mHeight = Integer.MIN_VALUE;

    public MoxieRenderer(Runnable preDraw, Runnable postDraw, Context ctx) {
        mPreDrawRunnable = preDraw;
        mPostDrawRunnable = postDraw;

        mContext = ctx;

        mCaptureNextRender = false;
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Thread.currentThread().setName("MoxieRenderThread");

        boolean continueOps = true;
        if (mListener != null) {
            continueOps = mListener.onSurfaceCreated(gl);
        }

        if (continueOps) {
            // Keep getCacheDir always available before Init Native
            mContext.getCacheDir().mkdirs();
            // Native initialisation runs only when no listener is set or the listener returned
            // true; the cache directory was created just before so the path passed here exists.
            Native.nativeInitialize(Native.makePlatformDescription(), mContext.getCacheDir()
                    .getAbsolutePath(), false);
        }
        // Runs even when the listener vetoed initialisation, so the native side always learns of
        // the new surface.
        Native.onSurfaceCreated(this.hashCode());
    }

    public void onSurfaceChanged(GL10 gl, int w, int h) {
        mWidth = w;
        mHeight = h;

        boolean continueOps = true;
        if (mListener != null) {
            continueOps = mListener.onSurfaceChanged(gl, w, h);
        }

        if (continueOps) {
            Native.onSurfaceChanged(this.hashCode(), w, h);
        }
    }

    /**
     * Not part of the Renderer interface; MoxieView queues it onto the GL thread when the surface
     * goes away and waits for it to finish.
     */
    public void onSurfaceDestroyed() {
        boolean continueOps = true;
        if (mListener != null) {
            continueOps = mListener.onSurfaceDestroyed();
        }

        if (continueOps) {
            Native.nativeTerminate();
        }
        Native.onSurfaceDestroyed(this.hashCode());
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (mPreDrawRunnable != null) {
            mPreDrawRunnable.run();
        }

        boolean continueOps = true;
        if (mListener != null) {
            continueOps = mListener.onDrawFrame(gl);
        }

        if (continueOps) {
            Native.onDrawFrame(this.hashCode());
        }

        // Capturing after the native draw but before the post-draw runnable makes the bitmap hold
        // this frame's pixels.
        if (mCaptureNextRender) {
            mLastRenderCapture = createBitmapFromGLSurface(0, 0, mWidth, mHeight, gl);
            mCaptureNextRender = false;
        }

        if (mPostDrawRunnable != null) {
            mPostDrawRunnable.run();
        }
    }

    public void setListener(MoxieView.Listener l) {
        mListener = l;
    }

    public void requestCapture() {
        mCaptureNextRender = true;
    }

    public Bitmap getLastCapture() {
        return mLastRenderCapture;
    }

    /**
     * Reads a w by h block from the current GL framebuffer and converts it into an ARGB_8888
     * Bitmap.
     */
    private Bitmap createBitmapFromGLSurface(int x, int y, int w, int h, GL10 gl) {
        int bitmapBuffer[] = new int[w * h];
        int bitmapSource[] = new int[w * h];
        IntBuffer intBuffer = IntBuffer.wrap(bitmapBuffer);
        ((Buffer) intBuffer).position(0);

        // glReadPixels fills rows bottom-up with RGBA bytes, so both row order and channel order
        // need converting below.
        gl.glReadPixels(x,
                        y,
                        w,
                        h,
                        GL10.GL_RGBA,
                        GL10.GL_UNSIGNED_BYTE,
                        intBuffer);

        // Flip vertically and swap red and blue channels
        for (int j = 0; j < h; ++j) {
            int offset1 = j * w;
            // Row j lands at row h-j-1; for h = 4, row 0 goes to row 3 and row 3 goes to row 0.
            int offset2 = (h - j - 1) * w;
            for (int i = 0; i < w; ++i) {
                int texturePixel = bitmapBuffer[offset1 + i];
                int blue = (texturePixel >> 16) & 0xFF;
                int red = (texturePixel << 16) & 0x00FF0000;
                // Swaps bytes 0 and 2 and keeps alpha and green: 0xFF0000FF becomes 0xFFFF0000,
                // matching the ARGB int layout that createBitmap expects.
                int pixel = (texturePixel & 0xFF00FF00) | red | blue;
                bitmapSource[offset2 + i] = pixel;
            }
        }

        return Bitmap.createBitmap(bitmapSource, w, h, Bitmap.Config.ARGB_8888);
    }
}

package com.motorola.moxie.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.motorola.moxie.common.egl.BaseConfigChooser;
import com.motorola.moxie.common.egl.DefaultConfigChooser;
import com.motorola.moxie.common.egl.DefaultContextFactory;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.opengles.GL10;

public class MoxieView extends GLSurfaceView {
    private static final String TAG = "MoxieCommon-" + MoxieView.class.getSimpleName();

    public static interface Listener {

        /**
         * Called when the surface is created or recreated.
         * <p>
         * Called when the rendering thread starts and whenever the EGL context is lost. The EGL
         * context will typically be lost when the Android device awakes after going to sleep.
         * <p>
         * Since this method is called at the beginning of rendering, as well as every time the EGL
         * context is lost, this method is a convenient place to put code to create resources that
         * need to be created when the rendering starts, and that need to be recreated when the EGL
         * context is lost. Textures are an example of a resource that you might want to create
         * here.
         * <p>
         * Note that when the EGL context is lost, all OpenGL resources associated with that context
         * will be automatically deleted. You do not need to call the corresponding "glDelete"
         * methods such as glDeleteTextures to manually delete these lost resources.
         *
         * @param gl the GL interface. Use <code>instanceof</code> to test if the interface supports
         *            GL11 or higher interfaces.
         * @see #onSurfaceChanged(javax.microedition.khronos.opengles.GL10, int, int)
         * @return true if processing should continue, false if processing should be aborted
         */
        public boolean onSurfaceCreated(GL10 gl);

        /**
         * Called when the surface changed size.
         * <p>
         * Called after the surface is created and whenever the OpenGL ES surface size changes.
         * <p>
         * Typically you will set your viewport here. If your camera is fixed then you could also
         * set your projection matrix here:
         *
         * <pre class="prettyprint">
         * // Set the viewport
         * gl.glViewport(0, 0, w, h);
         * // Select the projection matrix
         * gl.glMatrixMode(GL10.GL_PROJECTION);
         * // Reset the projection matrix
         * gl.glLoadIdentity();
         * // Calculate the aspect ratio of the window
         * GLU.gluPerspective(gl, 45.0f, (float) w / (float) h, 0.1f, 100.0f);
         * // Select the modelview matrix
         * gl.glMatrixMode(GL10.GL_MODELVIEW);
         * // Reset the modelview matrix
         * gl.glLoadIdentity();
         * </pre>
         *
         * @param gl the GL interface. Use <code>instanceof</code> to test if the interface supports
         *            GL11 or higher interfaces.
         * @param width
         * @param height
         * @return true if processing should continue, false if processing should be aborted
         */
        public boolean onSurfaceChanged(GL10 gl, int width, int height);

        /**
         * Called to draw the current frame.
         * <p>
         * This method is responsible for drawing the current frame.
         *
         * @param gl the GL interface. Use <code>instanceof</code> to test if the interface supports
         *            GL11 or higher interfaces.
         * @return true if processing should continue, false if processing should be aborted
         */
        public boolean onDrawFrame(GL10 gl);

        /**
         * Called when a surface is about to be deleted
         * 
         * @return false if processing should be cancelled
         */
        public boolean onSurfaceDestroyed();
    }

    private static final int DEPTH_BITS = 24;

    private static final int STENCIL_BITS = 8;

    private MoxieSDL mMoxieSDL;

    private MoxieInput mInput;

    private MoxieRenderer mRenderer;

    private ConcurrentLinkedQueue<Runnable> mDrawFunctors;

    private boolean mClientInitialized;

    public MoxieView(Context ctx) {
        this(ctx, null, null);
    }

    public MoxieView(Context ctx, Listener l) {
        this(ctx, null, l);
    }

    public MoxieView(Context ctx, AttributeSet attrs) {
        this(ctx, attrs, null);
    }

    public MoxieView(Context ctx, AttributeSet attrs, Listener l) {
        super(ctx, attrs);

        initialize(l);
    }

    static private Method sSetWindowType;

    /**
     * Does nothing when setWindowType is unavailable; failures are ignored.
     */
    public void setSurfaceWindowType(int windowType) {
        try {
            if (sSetWindowType != null) {
                sSetWindowType.invoke(this, windowType);
            }
        } catch (Exception e) {
        }
    }

    public void setOpaque(boolean bOpaque) {
        //SDL, transparent created with TRANSLUCENT, opaque created with OPAQUE for surfaceholder
        int format = (bOpaque ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT);
        getHolder().setFormat(format);
    }

    /**
     * Runs r on the render thread; a null r does nothing. With perFrame, r goes into mDrawFunctors
     * and runs just before the next frame is drawn. With needsResult, the caller waits until r has
     * run; with both set, that means until a frame is drawn. needsResult must not be used from the
     * render thread itself, since it would wait for a task queued behind it.
     */
    public void queueEvent(final Runnable r, boolean perFrame, boolean needsResult) {
        if (r != null) {
            final BlockingRunnable block = needsResult ? new BlockingRunnable(r) : null;

            if (perFrame) {
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Queues the blocking wrapper when a result is needed, so block() is
                            // released after r runs.
                            mDrawFunctors.add(needsResult ? block : r);
                        } catch (Exception e) {
                        }
                    }
                });
            } else {
                queueEvent(needsResult ? block : r);
            }

            if (needsResult) {
                block.block();
            }
        }
    }

    private static Class sSurfaceClz;
    private static Method mScreenshotMethod;
    private static Method mScreenshotAltMethod;

    static {
        try {
            sSurfaceClz = Class.forName("android.view.Surface");
            if (sSurfaceClz != null) {
                mScreenshotMethod = sSurfaceClz.getDeclaredMethod("screenshot", int.class,
                        int.class);
                mScreenshotAltMethod = sSurfaceClz.getDeclaredMethod("screenshot", int.class,
                        int.class, int.class, int.class);
            }
        } catch (Exception ex) { }

        try {
            sSetWindowType = SurfaceView.class.getMethod("setWindowType", int.class);
        } catch (Exception e) {
        }
    }

    public static Bitmap screenshot(Context ctx) {
        return screenshot(ctx, -1, -1);
    }

    public static Bitmap screenshot(Context ctx, int aLayer, int bLayer) {
        Bitmap screenie = null;
        if (ctx != null) {
            WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            Display disp = wm.getDefaultDisplay();
            Point dims = new Point();
            disp.getSize(dims);
            // The layer range is used only when both layers are non-negative; -1 selects the
            // two-argument form.
            if (aLayer >= 0 && bLayer >= 0) {
                screenie = screenshot(dims.x, dims.y, aLayer, bLayer);
            } else {
                screenie = screenshot(dims.x, dims.y);
            }
        }
        return screenie;
    }

    /**
     * Returns null when the method is missing or the call fails.
     */
    public static Bitmap screenshot(int width, int height) {
        Bitmap img = null;
        try {
            if (mScreenshotMethod != null) {
                img = (Bitmap)mScreenshotMethod.invoke(null, width, height);
            }
        } catch (Exception ex) { }
        return img;
    }

    public static Bitmap screenshot(int width, int height, int minLayer, int maxLayer) {
        Bitmap img = null;
        try {
            if (mScreenshotAltMethod != null) {
                img = (Bitmap)mScreenshotAltMethod.invoke(null, width, height, minLayer, maxLayer);
            }
        } catch (Exception ex) { }
        return img;
    }

    public void notifyDeviceRotation(final int rotation, final int width, final int height) {
        // Not waited on; applied just before the next frame is drawn.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                Native.onDeviceRotation(rotation, width, height);
            }
        }, true, false);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        super.surfaceCreated(holder);

        mMoxieSDL.surfaceCreated(holder);

        // Set only after SDL has seen the surface, so surfaceDestroyed knows a teardown is owed.
        mClientInitialized = true;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The GL thread pauses before SDL is told to pause.
        mMoxieSDL.handlePause();
    }

    @Override
    public void onResume() {
        // Set again before super.onResume so the EGL context is kept across later pauses.
        setPreserveEGLContextOnPause(true);
        super.onResume();

        mMoxieSDL.handleResume();
    }

    @Override
    public void onAttachedToWindow() {
        // Only call through to super when the view has a parent
        if (getParent() != null) {
            super.onAttachedToWindow();
        }

        // Adjust the layout flags of the surface window
        try {
            // The flags are ORed into the existing value, so flags already set are kept. If the
            // field cannot be reached, nothing changes.
            Field fldParams = SurfaceView.class.getDeclaredField("mLayout");
            fldParams.setAccessible(true);
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams)fldParams.get(this);
            Field fldFlags = WindowManager.LayoutParams.class.getField("flags");
            Integer nFlags = (Integer)fldFlags.get(lp);
            fldFlags.setInt(lp, nFlags.intValue() | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                    | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        } catch (Exception ex) { }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mClientInitialized) {
            // Waits for the renderer's teardown on the render thread before super.surfaceDestroyed
            // releases the surface. The flag limits teardown to once per created surface.
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mRenderer != null) {
                            // close EGL window
                            mRenderer.onSurfaceDestroyed();
                        }
                    } catch (Exception e) {
                    }
                }
            }, false, true);
            mClientInitialized = false;
        }

        super.surfaceDestroyed(holder);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return onTouchEvent(0, 0, ev);
    }

    public boolean onTouchEvent(int xTrans, int yTrans, MotionEvent ev) {
        return mInput.onTouchEvent(xTrans, yTrans, ev);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return mInput.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mInput.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        return mInput.onTrackballEvent(ev);
    }

    public void setMenuKeyDown(int accel) {
        mInput.onMenuKeyDown(accel);
    }

    public void setMenuKeyUp(int accel) {
        mInput.onMenuKeyUp(accel);
    }

    public void setMenuClick(int accel) {
        mInput.setMenuClick(accel);
    }

    protected void initialize(Listener l) {
        mClientInitialized = false;

        // We want a depth buffer and an alpha buffer
        BaseConfigChooser configChooser = createBaseConfigChooser(DEPTH_BITS, STENCIL_BITS);
        // A translucent holder format is needed when the chosen configs carry alpha.
        if (configChooser.getWantTranslucency()) {
            //individual configs have non-trivial translucency (i.e. alpha on some bits)
            getHolder().setFormat(PixelFormat.TRANSLUCENT);
        }
        setEGLConfigChooser(configChooser);

        // Set the context factory
        setEGLContextFactory(createEGLContextFactory());

        // Create our renderer
        mDrawFunctors = new ConcurrentLinkedQueue<Runnable>();
        mRenderer = new MoxieRenderer(new Runnable() {
            @Override
            public void run() {
                try {
                    // Drains every queued functor before each frame, including ones added during
                    // the drain. An exception ends this frame's drain and leaves the rest for the
                    // next frame.
                    Runnable r = mDrawFunctors.poll();
                    while (r != null) {
                        r.run();
                        r = mDrawFunctors.poll();
                    }
                } catch (Exception e) {
                }
            }
        }, null, getContext());
        mRenderer.setListener(l);
        setRenderer(mRenderer);

        // Need to explicitly enable focus in touch mode
        setFocusableInTouchMode(true);

        // preserve the egl context when the view is paused
        setPreserveEGLContextOnPause(true);

        // don't support z-order for custom MOXIE_SDL
        setZOrderOnTop(false);

        try {
            Field fld = WindowManager.LayoutParams.class.getField("TYPE_TOUCH_SYSTEM_OVERLAY");
            if (fld != null) {
                int windowType = fld.getInt(null);
                setSurfaceWindowType(windowType);
            }
        } catch (Exception ex) { }

        // Input is created last; the touch and key methods depend on it.
        mInput = new MoxieInput(getContext(), new MoxieInput.GestureListener(), this);
    }

    /**
     * Called from the constructor through initialize, so subclass overrides run before subclass
     * fields are initialized.
     */
    protected BaseConfigChooser createBaseConfigChooser(int depthBits, int stencilBits) {
        return new DefaultConfigChooser(true, depthBits, stencilBits, true);
    }

    /**
     * Same constructor-time call as createBaseConfigChooser.
     */
    protected DefaultContextFactory createEGLContextFactory() {
        return new DefaultContextFactory(true);
    }

    /**
     * Lets a caller wait until the client has run on another thread. The lock is held while the
     * client runs, and mCalled is set once it has run, even when it throws.
     */
    private class BlockingRunnable implements Runnable {
        private Runnable mClient;
        private boolean mCalled;

        public BlockingRunnable(Runnable client) {
            mClient = client;
            mCalled = false;
        }

        @Override
        public void run() {
            try {
                synchronized (this) {
                    try {
                        mClient.run();
                    } finally {
                        mCalled = true;
                        notifyAll();
                    }
                }
            } catch (Exception e) {
            }
        }

        public void block() {
            synchronized (this) {
                // If run already finished, this returns at once without waiting.
                if (!mCalled) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
    }
}

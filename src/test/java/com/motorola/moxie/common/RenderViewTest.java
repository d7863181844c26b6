/*
 * Tests the render side of a show in three groups. The EGL config choosers run against FakeEgl.
 * MoxieRenderer runs against a Proxy GL10 that answers only glReadPixels. A live MoxieView, taken
 * from the window manager of a started show, is driven with queued work, touches, keys and the
 * trackball. Engine effects are checked as strings in the list Device.engine() returns, with the
 * renderer's hashCode as its id. tearDown stops any show a test started.
 */
package com.motorola.moxie.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.motorola.avatar.Application;
import com.motorola.avatar.Device;
import com.motorola.moxie.common.egl.ComponentSizeConfigChooser;
import com.motorola.moxie.common.egl.DefaultConfigChooser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class RenderViewTest {
    private final Application mApp = Application.getInstance();

    @After
    public void tearDown() {
        Device.stopShow();
    }

    // ---- EGL config choosers, on a fake EGL that offers the configs it is given

    private static class Config extends EGLConfig {
        /**
         * Table that eglGetConfigAttrib reads. By default each config can draw to windows and
         * pbuffers, has no caveat and renders ES 2.0 only, so a test varies the sizes or overrides
         * a single attribute with with().
         */
        final Map<Integer, Integer> mAttribs = new HashMap<>();

        Config(int r, int g, int b, int a, int depth, int stencil) {
            mAttribs.put(EGL10.EGL_RED_SIZE, r);
            mAttribs.put(EGL10.EGL_GREEN_SIZE, g);
            mAttribs.put(EGL10.EGL_BLUE_SIZE, b);
            mAttribs.put(EGL10.EGL_ALPHA_SIZE, a);
            mAttribs.put(EGL10.EGL_DEPTH_SIZE, depth);
            mAttribs.put(EGL10.EGL_STENCIL_SIZE, stencil);
            mAttribs.put(EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT | EGL10.EGL_PBUFFER_BIT);
            mAttribs.put(EGL10.EGL_CONFIG_CAVEAT, EGL10.EGL_NONE);
            mAttribs.put(EGL10.EGL_RENDERABLE_TYPE, 4); // OpenGL ES 2.0 only
        }

        /**
         * Overrides one attribute and returns this, so a config can be built and changed in one
         * expression.
         */
        Config with(int attrib, int value) {
            mAttribs.put(attrib, value);
            return this;
        }
    }

    /**
     * Offers the configs it is given that have every renderable type bit the spec asks for (the
     * spec's last value counts, as in EGL). A class of its own, not a Proxy: loading EGL10's
     * constants needs the native EGL library, which the host lacks.
     */
    private static class FakeEgl implements EGL10 {
        /**
         * Kept in the order given, which is the order eglChooseConfig offers them.
         */
        private final Config[] mConfigs;

        FakeEgl(Config... configs) {
            mConfigs = configs;
        }

        /**
         * Scans the spec as key/value pairs up to EGL_NONE and keeps the last RENDERABLE_TYPE
         * value. A config is offered when it has all of those bits. If the spec names no
         * renderable type, the value stays 0 and every config passes.
         */
        public boolean eglChooseConfig(EGLDisplay display, int[] spec, EGLConfig[] configs, int size, int[] count) {
            int renderable = 0;
            for (int i = 0; spec[i] != EGL10.EGL_NONE; i += 2) {
                if (spec[i] == EGL10.EGL_RENDERABLE_TYPE) {
                    renderable = spec[i + 1];
                }
            }
            List<Config> offered = new ArrayList<>();
            for (Config config : mConfigs) {
                if ((config.mAttribs.get(EGL10.EGL_RENDERABLE_TYPE) & renderable) == renderable) {
                    offered.add(config);
                }
            }
            // A null array asks only for the count; otherwise the first size offered configs are
            // copied in offer order.
            if (configs != null) {
                System.arraycopy(offered.toArray(), 0, configs, 0, size);
            }
            count[0] = offered.size();
            return true;
        }

        public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
            // For an attribute the config lacks, returns false and leaves value untouched.
            Integer found = ((Config) config).mAttribs.get(attribute);
            if (found != null) {
                value[0] = found;
            }
            return found != null;
        }

        /**
         * The remaining EGL calls return null, false or EGL_SUCCESS and have no effect.
         */
        public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object p) { return false; }
        public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext s, int[] a) { return null; }
        public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] a) { return null; }
        public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object p, int[] a) { return null; }
        public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object w, int[] a) { return null; }
        public boolean eglDestroyContext(EGLDisplay d, EGLContext c) { return false; }
        public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { return false; }
        public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] c, int s, int[] n) { return false; }
        public EGLContext eglGetCurrentContext() { return null; }
        public EGLDisplay eglGetCurrentDisplay() { return null; }
        public EGLSurface eglGetCurrentSurface(int r) { return null; }
        public EGLDisplay eglGetDisplay(Object n) { return null; }
        public int eglGetError() { return EGL10.EGL_SUCCESS; }
        public boolean eglInitialize(EGLDisplay d, int[] v) { return false; }
        public boolean eglMakeCurrent(EGLDisplay d, EGLSurface w, EGLSurface r, EGLContext c) { return false; }
        public boolean eglQueryContext(EGLDisplay d, EGLContext c, int a, int[] v) { return false; }
        public String eglQueryString(EGLDisplay d, int n) { return null; }
        public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int a, int[] v) { return false; }
        public boolean eglReleaseThread() { return false; }
        public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { return false; }
        public boolean eglTerminate(EGLDisplay d) { return false; }
        public boolean eglWaitGL() { return false; }
        public boolean eglWaitNative(int e, Object b) { return false; }
    }

    @Test
    public void chooserTakesTheClosestConfigThatIsFastAndDeepEnough() {
        // Besides the three winners, the list holds four near-misses, each failing one need: depth
        // 16, stencil 0, a slow config, and one without window surfaces.
        Config rgb565 = new Config(5, 6, 5, 0, 24, 8);
        Config rgb888 = new Config(8, 8, 8, 0, 24, 8);
        Config rgba = new Config(8, 8, 8, 8, 32, 8);
        EGL10 egl = new FakeEgl(rgb565,
                new Config(8, 8, 8, 8, 16, 8),
                new Config(8, 8, 8, 8, 24, 0),
                new Config(8, 8, 8, 8, 24, 8).with(EGL10.EGL_CONFIG_CAVEAT, EGL10.EGL_SLOW_CONFIG),
                new Config(8, 8, 8, 8, 24, 8).with(EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT),
                rgb888, rgba);

        // as the render view asks: RGBA 8888, depth 24, stencil 8
        assertSame(rgba, new DefaultConfigChooser(true, 24, 8, true).chooseConfig(egl, null));
        // A fifth argument of 1 yields RGB 888, 2 yields RGB 565 and 3 yields RGBA 8888, the same
        // as the four-argument form.
        assertSame(rgb888, new DefaultConfigChooser(true, 24, 8, true, 1).chooseConfig(egl, null));
        assertSame(rgb565, new DefaultConfigChooser(true, 24, 8, true, 2).chooseConfig(egl, null));
        assertSame(rgba, new DefaultConfigChooser(true, 24, 8, true, 3).chooseConfig(egl, null));
        // With false as the first argument, the 565 config is chosen.
        assertSame(rgb565, new DefaultConfigChooser(false, 24, 8, true).chooseConfig(egl, null));

        // without best matching only an exact one will do
        assertSame(rgb888, new ComponentSizeConfigChooser(false, 8, 8, 8, 0, 24, 8, true).chooseConfig(egl, null));
        // An exact RGBA 8888 request with depth 24 and stencil 8 matches only the slow config and
        // the pbuffer-only one, so the chooser throws.
        assertThrows(RuntimeException.class,
                () -> new ComponentSizeConfigChooser(false, 8, 8, 8, 8, 24, 8, true).chooseConfig(egl, null));
        // An EGL that offers no configs at all makes the default chooser throw as well.
        assertThrows(RuntimeException.class, () -> new DefaultConfigChooser(true, 24, 8, true).chooseConfig(new FakeEgl(), null));
    }

    // ---- renderer, with a fake GL whose frame buffer holds the pixels it is given (rows bottom up)

    private int mReads;

    /**
     * A GL10 whose only supported call is glReadPixels: each read bumps mReads and copies the
     * given pixels into argument 6, the output buffer. Any other call throws, so a test passing
     * also shows the renderer made no other GL call.
     */
    private GL10 gl(int... pixels) {
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (proxy, method, args) -> {
            if (method.getName().equals("glReadPixels")) {
                mReads++;
                ((IntBuffer) args[6]).put(pixels);
                return null;
            }
            throw new UnsupportedOperationException(method.getName());
        });
    }

    @Test
    public void rendererHandsSurfaceSizeAndFramesToTheEngine() {
        List<String> order = new ArrayList<>();
        // The pre and post hooks record the engine log size when they run, showing what happens
        // between them.
        MoxieRenderer renderer = new MoxieRenderer(() -> order.add("pre " + Device.engine().size()),
                () -> order.add("post " + Device.engine().size()), mApp);
        // The renderer's hashCode identifies it in the engine calls.
        int id = renderer.hashCode();
        GL10 gl = gl();

        renderer.onSurfaceCreated(gl, null);
        assertTrue(Device.engineGot("nativeInitialize[" + Native.makePlatformDescription() + ", "
                + mApp.getCacheDir().getAbsolutePath() + ", false]"));
        assertTrue(Device.engineGot("onSurfaceCreated[" + id + "]"));
        renderer.onSurfaceChanged(gl, 4, 3);
        assertTrue(Device.engineGot("onSurfaceChanged[" + id + ", 4, 3]"));
        int before = Device.engine().size();
        renderer.onDrawFrame(gl);
        // Pre sees size before and post sees before + 1, so exactly one engine call, onDrawFrame,
        // happens between the hooks.
        assertEquals("[pre " + before + ", post " + (before + 1) + "]", order.toString());
        assertEquals("onDrawFrame[" + id + "]", Device.engine().get(before));
        renderer.onSurfaceDestroyed();
        assertTrue(Device.engineGot("nativeTerminate[]"));
        assertTrue(Device.engineGot("onSurfaceDestroyed[" + id + "]"));
    }

    @Test
    public void aListenerThatDeclinesSkipsOnlyTheGuardedEngineCalls() {
        MoxieRenderer renderer = new MoxieRenderer(null, null, mApp);
        // A listener that declines every callback by returning false.
        renderer.setListener(new MoxieView.Listener() {
            public boolean onSurfaceCreated(GL10 gl) { return false; }
            public boolean onSurfaceChanged(GL10 gl, int width, int height) { return false; }
            public boolean onDrawFrame(GL10 gl) { return false; }
            public boolean onSurfaceDestroyed() { return false; }
        });
        int id = renderer.hashCode();
        int before = Device.engine().size();
        renderer.onSurfaceCreated(gl(), null);
        renderer.onSurfaceChanged(gl(), 4, 3);
        renderer.onDrawFrame(gl());
        renderer.onSurfaceDestroyed();

        // Only the created and destroyed notifications reach the engine; the size change, the
        // frame, nativeInitialize and nativeTerminate are all skipped.
        assertEquals("[onSurfaceCreated[" + id + "], onSurfaceDestroyed[" + id + "]]",
                Device.engine().subList(before, Device.engine().size()).toString());
    }

    @Test
    public void aCapturedFrameHasRedAndBlueSwappedAndItsRowsFlipped() {
        MoxieRenderer renderer = new MoxieRenderer(null, null, mApp);
        // GL's bottom row first, each pixel read as 0xAABBGGRR
        GL10 gl = gl(0xFF332211, 0xFF665544, 0xFF998877, 0xFFCCBBAA);
        // A 2x2 surface; pixels are read only on request, so a plain frame reads nothing.
        renderer.onSurfaceChanged(gl, 2, 2);
        renderer.onDrawFrame(gl);
        assertEquals(0, mReads);

        // Asks for one capture, taken on the next frame.
        renderer.requestCapture();
        renderer.onDrawFrame(gl);
        Bitmap frame = renderer.getLastCapture();
        // 0xFF332211 read as AABBGGRR becomes ARGB 0xFF112233 once R and B are swapped; GL's
        // bottom row ends up at y 1 because Bitmap rows run top down.
        assertEquals(0xFF112233, frame.getPixel(0, 1));
        assertEquals(0xFF445566, frame.getPixel(1, 1));
        assertEquals(0xFF778899, frame.getPixel(0, 0));
        assertEquals(0xFFAABBCC, frame.getPixel(1, 0));

        // Capture is one-shot: the next frame does no read, and the last bitmap stays the same
        // object.
        renderer.onDrawFrame(gl);
        assertEquals(1, mReads);
        assertSame(frame, renderer.getLastCapture());
    }

    // ---- the render view of a playing show

    private MoxieView showView() {
        // Starts a show and finds its MoxieView among the views added to the window manager; with
        // none, findFirst().get() throws.
        Device.startShow(Device.showIntent("-package x", "launcher"));
        return (MoxieView) ((ShadowWindowManagerImpl) Shadow.extract(mApp.getSystemService(Context.WINDOW_SERVICE)))
                .getViews().stream().filter(v -> v instanceof MoxieView).findFirst().get();
    }

    private static MoxieRenderer renderer(MoxieView view) throws Exception {
        // Reads the view's private renderer field by reflection so tests can call the renderer
        // directly.
        Field field = MoxieView.class.getDeclaredField("mRenderer");
        field.setAccessible(true);
        return (MoxieRenderer) field.get(view);
    }

    /** Returns once the render thread has run everything queued before. */
    private static void sync(MoxieView view) {
        // Queues an empty task, not per frame, and waits for it; since the render thread runs
        // queued work in order, everything queued earlier has run by then.
        view.queueEvent(() -> { }, false, true);
    }

    @Test
    public void queuedWorkRunsOnTheRenderThreadPerFrameWorkBeforeTheNextFrame() throws Exception {
        MoxieView view = showView();
        MoxieRenderer renderer = renderer(view);
        List<String> ran = new ArrayList<>();

        // Not per frame and awaited: the task has run, on a thread other than the test's, by the
        // time queueEvent returns.
        view.queueEvent(() -> ran.add(Thread.currentThread().getName()), false, true);
        assertEquals(1, ran.size());
        assertNotSame(Thread.currentThread().getName(), ran.get(0));

        // Per frame and not awaited: returns at once and records whether this renderer's frame had
        // reached the engine when the task ran.
        view.queueEvent(() -> ran.add("frame work, drawn: " + Device.engineGot("onDrawFrame[" + renderer.hashCode() + "]")),
                true, false);
        // A per-frame task queued from its own thread and awaited, so that thread blocks until a
        // frame runs the task.
        Thread waiter = new Thread(() -> view.queueEvent(() -> ran.add("awaited frame work"), true, true));
        waiter.start();
        // Spins until the waiter is parked, so its task is surely queued before the sync below.
        while (waiter.getState() != Thread.State.WAITING) {
            Thread.sleep(5);
        }
        // Non-frame work runs at once, but per-frame work stays queued until a frame: the list
        // still holds one entry and the waiter is blocked.
        sync(view);
        assertEquals(1, ran.size());
        assertTrue(waiter.isAlive());

        // The frame runs both per-frame tasks before the engine's onDrawFrame, which is why the
        // first one records drawn: false.
        renderer.onDrawFrame(gl());
        waiter.join(5000);
        assertFalse(waiter.isAlive());
        assertEquals("[frame work, drawn: false, awaited frame work]", ran.subList(1, 3).toString());
        assertTrue(Device.engineGot("onDrawFrame[" + renderer.hashCode() + "]"));

        // work that throws still lets its caller go on
        Thread thrower = new Thread(() -> view.queueEvent(() -> {
            throw new IllegalStateException();
        }, false, true));
        thrower.start();
        // The join is bounded; a thread still alive afterward would mean the throwing task left
        // its caller blocked.
        thrower.join(5000);
        assertFalse(thrower.isAlive());
    }

    @Test
    public void touchesMovedIntoTheWindowReachTheEngineFromTheRenderThread() {
        MoxieView view = showView();
        // The view adds the offset given as its first two arguments, so 10, 20 at time 2 reaches
        // the engine as 110.0, 220.0.
        MotionEvent down = MotionEvent.obtain(1, 2, MotionEvent.ACTION_DOWN, 10, 20, 0);
        MotionEvent move = MotionEvent.obtain(1, 3, MotionEvent.ACTION_MOVE, 11, 21, 0);
        MotionEvent up = MotionEvent.obtain(1, 4, MotionEvent.ACTION_UP, 12, 22, 0);
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        // Two pointers with ids 0 and 7; the pointer-down and pointer-up actions carry index 1 in
        // the shifted bits, so both refer to id 7 at 50, 60.
        ids[0].id = 0;
        ids[1].id = 7;
        at[0].x = 10;
        at[0].y = 20;
        at[1].x = 50;
        at[1].y = 60;
        MotionEvent second = MotionEvent.obtain(1, 5, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
        MotionEvent secondUp = MotionEvent.obtain(1, 6, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);

        assertTrue(view.onTouchEvent(100, 200, down));
        view.onTouchEvent(100, 200, move);
        view.onTouchEvent(100, 200, up);
        // The one-argument form adds no offset, so id 7's 50, 60 arrives unchanged.
        view.onTouchEvent(second);
        view.onTouchEvent(secondUp);
        // Touches reach the engine from the render thread, so the log is read only after sync.
        sync(view);

        // Each event first reports its pointers as setActiveTouch index/id pairs. Primary touches
        // become onTouchDown, Move or Up with time and a down flag. The second pointer arrives as
        // onAction with its id.
        assertEquals(List.of("setActiveTouch[0, 0]", "onTouchDown[0, 110.0, 220.0, 2, true]",
                "setActiveTouch[0, 0]", "onTouchMove[0, 111.0, 221.0, 3, false]",
                "setActiveTouch[0, 0]", "onTouchUp[0, 112.0, 222.0, 4, false]",
                "setActiveTouch[0, 0]", "setActiveTouch[1, 7]", "onAction[7, 50.0, 60.0, 5, true]",
                "setActiveTouch[0, 0]", "setActiveTouch[1, 7]", "onAction[7, 50.0, 60.0, 6, false]"),
                Device.engine().stream().filter(e -> e.startsWith("setActiveTouch") || e.startsWith("onTouch")
                        || e.startsWith("onAction")).toList());
    }

    @Test
    public void keysAndTrackballReachTheEngineWhileTouchIsActive() {
        MoxieView view = showView();
        assertTrue(view.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertTrue(view.onKeyUp(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER)));
        // The trackball event is passed on to the engine as onTrackball[3.0, 4.0, true], yet the
        // view returns false.
        assertFalse(view.onTrackballEvent(MotionEvent.obtain(1, 2, MotionEvent.ACTION_UP, 3, 4, 0)));
        // Reports onClickEvent for the menu key code.
        view.setMenuClick(KeyEvent.KEYCODE_MENU);

        // A separate MoxieInput on the same view, so its calls land in the same engine log.
        MoxieInput input = new MoxieInput(mApp, new MoxieInput.GestureListener(), view);
        // Logs onTouchActive[false]; from here on, non-menu input is dropped.
        input.setTouchActiveEvent(false);
        // The B key, the centre key and the trackball all return false or reach nothing; after
        // onTouchActive[false], the log holds only the two menu key events.
        assertFalse(input.onKeyDown(KeyEvent.KEYCODE_B, null));
        assertFalse(input.onKeyUp(KeyEvent.KEYCODE_DPAD_CENTER, null));
        input.onTrackballEvent(MotionEvent.obtain(1, 2, MotionEvent.ACTION_UP, 5, 6, 0));
        // menu keys pass anyway
        assertTrue(input.onMenuKeyDown(KeyEvent.KEYCODE_MENU));
        assertTrue(input.onMenuKeyUp(KeyEvent.KEYCODE_MENU));

        assertEquals(List.of("onKeyEvent[" + KeyEvent.KEYCODE_A + ", true]", "onTrackball[0.0, 0.0, true]",
                "onKeyEvent[" + KeyEvent.KEYCODE_DPAD_CENTER + ", false]", "onTrackball[3.0, 4.0, true]",
                "onClickEvent[" + KeyEvent.KEYCODE_MENU + "]", "onTouchActive[false]",
                "onKeyEvent[" + KeyEvent.KEYCODE_MENU + ", true]", "onKeyEvent[" + KeyEvent.KEYCODE_MENU + ", false]"),
                Device.engine().stream().filter(e -> e.startsWith("onKey") || e.startsWith("onTrackball")
                        || e.startsWith("onClick") || e.startsWith("onTouchActive")).toList());
    }
}

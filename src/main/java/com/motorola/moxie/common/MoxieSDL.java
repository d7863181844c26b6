/*
 * Bridges Android lifecycle, input and audio to a native SDL-style runtime through static native
 * methods and static state. Three flags, surface ready, paused and focused, gate handlePause and
 * handleResume so that nativePause and nativeResume fire only on real transitions. initialize
 * starts the native main thread once and resumes it on later calls. destroy sends nativeQuit and
 * then joins that thread. For audio, audioInit creates a single streaming AudioTrack, the write
 * methods push whole buffers into it, and audioQuit stops and releases it.
 */
package com.motorola.moxie.common;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;

public class MoxieSDL {

    /**
     * Implemented in the native library; these are the calls Java makes into the native runtime.
     */
    public static native void nativeInit();

    public static native void nativeLowMemory();

    public static native void nativePause();

    public static native void nativeQuit();

    public static native void nativeResume();

    public static native void onNativeKeyboardFocusLost();

    public static native void onNativeKeyDown(int keycode);

    public static native void onNativeKeyUp(int keycode);

    public static native void onNativeResize(int x, int y, int format);

    public static native void onNativeAccel(float x, float y, float z);

    public static native void onNativeTouch(int touchDevice, int action, int pointerId, float x, float y,
            float p);

    // Debug logging
    protected static final String TAG = "MOXIE_SDL_Android_Java";

    // Main components
    protected static Thread mSDLThread;

    // Audio
    protected static AudioTrack mAudioTrack;
    protected static Thread mAudioThread;

    // Is the surface and SDL paused
    public static boolean mIsPaused = false;
    /**
     * True from surfaceCreated or initialize until surfaceDestroyed; pause and resume do nothing
     * while it is false.
     */
    public static boolean mIsSurfaceReady = false;
    /**
     * Starts true so a resume is not blocked before the first focus event arrives.
     */
    public static boolean mHasFocus = true;

    private MoxieSDL() {
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        LogI("onWindowFocusChanged(): " + hasFocus);

        // Focus is recorded before resuming because handleResume requires it; losing focus does
        // not pause.
        mHasFocus = hasFocus;

        if (hasFocus) {
            handleResume();
        }
    }

    public void onLowMemory() {
        LogI("onLowMemory()");
        nativeLowMemory();
    }

    public static void destroy() {
        LogI("destroy()");

        // Send a quit message to the application
        nativeQuit();

        // Now wait for the thread to quit
        if (mSDLThread != null) {
            try {
                // Blocks the caller until the native thread returns after handling the quit;
                // clearing the field lets a later initialize start a fresh thread.
                mSDLThread.join();
            } catch (Exception e) {
                LogI("Problem stopping thread: " + e);
            }
            mSDLThread = null;

            LogI("Finished waiting for SDL thread");
        }
    }

    public static void handlePause() {
        // Guarded so repeated pause calls send only one nativePause.
        if (!mIsPaused && mIsSurfaceReady) {
            mIsPaused = true;
            nativePause();
        }
    }

    public static void handleResume() {
        // Resume needs all three conditions: currently paused, a ready surface and window focus.
        if (mIsPaused && mIsSurfaceReady && mHasFocus) {
            mIsPaused = false;
            nativeResume();
        }
    }

    public static void surfaceCreated(SurfaceHolder holder) {
        LogI("surfaceCreated()");
        holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);

        mIsSurfaceReady = true;
    }

    public static void surfaceDestroyed(SurfaceHolder holder) {
        LogI("surfaceDestroyed()");
        // Call this *before* setting mIsSurfaceReady to 'false'
        handlePause();
        // Cleared only after the pause above, since handlePause does nothing once the surface is
        // not ready.
        mIsSurfaceReady = false;
    }

    public static void initialize() {
        LogI("initialize()");
        // Marks the surface ready here too, so the resume branch below can pass even without a
        // surfaceCreated callback.
        mIsSurfaceReady = true;

        // Start up the C app thread
        if (mSDLThread == null) {
            mSDLThread = new Thread(new SDLMain(), "SDLThread");
            mSDLThread.start();
        } else {
            // On every call after the first, the existing thread is resumed rather than started
            // again.
            handleResume();
        }
    }

    // Key events
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Consumes only down and up actions; any other action returns false so the event can go to
        // other handlers.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            onNativeKeyDown(keyCode);
            return true;
        }
        else if (event.getAction() == KeyEvent.ACTION_UP) {
            onNativeKeyUp(keyCode);
            return true;
        }

        return false;
    }

    // Audio
    public static int audioInit(int sampleRate, boolean is16Bit, boolean isStereo,
            int desiredFrames) {
        int channelConfig = isStereo ? AudioFormat.CHANNEL_CONFIGURATION_STEREO
                : AudioFormat.CHANNEL_CONFIGURATION_MONO;
        int audioFormat = is16Bit ? AudioFormat.ENCODING_PCM_16BIT
                : AudioFormat.ENCODING_PCM_8BIT;
        // Bytes per frame, for example 4 for stereo 16-bit. It is used to round the minimum byte
        // size up to whole frames: a 7000-byte minimum with frameSize 4 gives (7000+3)/4 = 1750,
        // which replaces a request of 1024.
        int frameSize = (isStereo ? 2 : 1) * (is16Bit ? 2 : 1);

        LogI("SDL audio: wanted " + (isStereo ? "stereo" : "mono") + " "
                + (is16Bit ? "16-bit" : "8-bit") + " " + ((float) sampleRate / 1000f)
                + "kHz, " + desiredFrames + " frames buffer");

        // Let the user pick a larger buffer if they really want -- but ye
        // gods they probably shouldn't, the minimums are horrifyingly high
        // latency already
        desiredFrames = Math.max(
                desiredFrames,
                (AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat) + frameSize - 1)
                        / frameSize);

        // An existing track is reused as is, so the requested format is ignored and the log
        // reports the track's actual settings.
        if (mAudioTrack == null) {
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                    channelConfig, audioFormat, desiredFrames * frameSize,
                    AudioTrack.MODE_STREAM);

            // Instantiating AudioTrack can "succeed" without an exception
            // and the track may still be invalid if the device runs out of audio
            // resources.  If we loop waiting for audio resources then we'll hang
            // SDL's init waiting for its audio thread.  If we don't loop, we'll
            // catch the failure here.
            if (mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                LogE("Failed during initialization of Audio Track");
                // Released and cleared so a later audioInit can try again; -1 reports the failure
                // to the caller.
                mAudioTrack.release();
                mAudioTrack = null;
                return -1;
            }

            // Playback starts immediately so that data passed to the write methods streams out as
            // it arrives.
            mAudioTrack.play();
        }

        LogI("SDL audio: got "
                + ((mAudioTrack.getChannelCount() >= 2) ? "stereo" : "mono") + " "
                + ((mAudioTrack.getAudioFormat() == AudioFormat.ENCODING_PCM_16BIT) ? "16-bit"
                        : "8-bit") + " "
                + ((float) mAudioTrack.getSampleRate() / 1000f) + "kHz, "
                + desiredFrames + " frames buffer");

        // 0 reports success to the native caller, -1 reports failure.
        return 0;
    }

    /**
     * Writes until the whole buffer is consumed. A partial write advances the offset, a zero
     * return sleeps 1 ms and retries, and a negative return drops the rest of the buffer.
     */
    public static void audioWriteShortBuffer(short[] buffer) {
        for (int i = 0; i < buffer.length;) {
            int result = mAudioTrack.write(buffer, i, buffer.length - i);
            if (result > 0) {
                i += result;
            } else if (result == 0) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                }
            } else {
                LogE("SDL audio: error return from write(short)");
                return;
            }
        }
    }

    /**
     * Same loop for 8-bit data; an error here is logged as a warning rather than an error.
     */
    public static void audioWriteByteBuffer(byte[] buffer) {
        for (int i = 0; i < buffer.length;) {
            int result = mAudioTrack.write(buffer, i, buffer.length - i);
            if (result > 0) {
                i += result;
            } else if (result == 0) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                }
            } else {
                LogW("SDL audio: error return from write(byte)");
                return;
            }
        }
    }

    /**
     * Does nothing when no track exists; clearing the field lets a later audioInit create a new
     * track.
     */
    public static void audioQuit() {
        if (mAudioTrack != null) {
            mAudioTrack.stop();
            mAudioTrack.release();
            mAudioTrack = null;
        }
    }

    // Logging is disabled
    public static void LogI(String msg) {
    }

    public static void LogW(String msg) {
    }

    public static void LogE(String msg) {
    }
}

/*
 * Provides static audio queries for the running Avatar service: each fetches AudioManager from the
 * service and returns a fixed fallback when the service or the manager is absent.
 * updateVolumeLevel keeps the last seen system-stream volume in a static field and reports each
 * rise or fall to native code, so changes are noticed only when it is polled. Both Bluetooth
 * methods return 0 without querying anything.
 */
package com.motorola.avatar;

import android.content.Context;
import android.media.AudioManager;

public class AvatarAudio {
    public static final String TAG = Avatar.TAG+"-"+AvatarAudio.class.getSimpleName();

    /**
     * Sentinel for no volume read yet; it suppresses a report on the first read.
     */
    private static final int NO_VOLUME_OBSERVED_YET = -1;
    private static int mLastObservedVolume = NO_VOLUME_OBSERVED_YET;
    private static final int NO_BLUETOOTH_OBSERVED_YET = -1;
    private static int mLastObservedBluetooth = NO_BLUETOOTH_OBSERVED_YET;

    private static AudioManager.OnAudioFocusChangeListener mFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {

        @Override
        public void onAudioFocusChange(int focusChange) {
            // TODO Provide a proper event for audioFocusChange
        }
    };

    /**
     * Polls STREAM_SYSTEM and reports only changes: a first read of 5 reports nothing, a next read
     * of 3 calls nOnVolumeDown(3), then 4 calls nOnVolumeUp(4), and an unchanged read reports
     * nothing. It returns 0 with no service; with no manager it returns the last value, which is
     * -1 before any read.
     */
    public static int updateVolumeLevel() {
        Avatar svc = Avatar.getInstance();
        if (svc == null) return 0;

        AudioManager am = (AudioManager) svc.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return mLastObservedVolume; // Return the last known value

        int prevVolume = mLastObservedVolume;
        mLastObservedVolume = am.getStreamVolume(AudioManager.STREAM_SYSTEM);
        if (
                (prevVolume != NO_VOLUME_OBSERVED_YET) &&
                (mLastObservedVolume != prevVolume)
                ) {
            // Report an edge-trigger
            if (prevVolume > mLastObservedVolume) {
                AvatarNative.nOnVolumeDown(mLastObservedVolume);
            }
            else {
                AvatarNative.nOnVolumeUp(mLastObservedVolume);
            }
        }
        return mLastObservedVolume;
    }

    public static int updateBluetoothState() {
        return 0;
    }

    public static int getStreamVolume(int streamType) {
        Avatar svc = Avatar.getInstance();
        if (svc == null) return 0;

        AudioManager am = (AudioManager) svc.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return 0;

        return am.getStreamVolume(streamType);
    }

    /**
     * Returns -1 when the state cannot be read, 1 for a wired headset, else 0.
     */
    public static int getHeadsetState() {
        Avatar svc = Avatar.getInstance();
        if (svc == null) return -1;

        AudioManager am = (AudioManager) svc.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return -1;

        return (am.isWiredHeadsetOn()) ? 1 : 0;
    }

    public static boolean isMicrophoneMute() {
        Avatar svc = Avatar.getInstance();
        if (svc == null) return false;

        AudioManager am = (AudioManager) svc.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return false;

        return (am.isMicrophoneMute());
    }

    public static boolean isMusicActive() {
        Avatar svc = Avatar.getInstance();
        if (svc == null) return false;

        AudioManager am = (AudioManager) svc.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return false;

        return (am.isMusicActive());
    }

    public static boolean isSpeakerphoneOn() {
        Avatar svc = Avatar.getInstance();
        if (svc == null) return false;

        AudioManager am = (AudioManager) svc.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return false;

        return (am.isSpeakerphoneOn());
    }

    /**
     * The fallback 0 equals AudioManager.RINGER_MODE_SILENT, so a missing service reads as silent.
     */
    public static int getRingerMode() {
        Avatar svc = Avatar.getInstance();
        if (svc == null) return 0;

        AudioManager am = (AudioManager) svc.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return 0;

        return (am.getRingerMode());
    }

    /**
     * The fallback 0 equals AudioManager.MODE_NORMAL.
     */
    public static int getMode() {
        Avatar svc = Avatar.getInstance();
        if (svc == null) return 0;

        AudioManager am = (AudioManager) svc.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return 0;

        return (am.getMode());
    }

    /**
     * Requests indefinite focus (AUDIOFOCUS_GAIN) on the given stream through the shared listener
     * and reports whether it was granted; it returns false when there is no service.
     */
    public static boolean requestFocus(int streamType) {
        Avatar svc = Avatar.getInstance();
        if (svc == null) return false;

        AudioManager am = (AudioManager) svc.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return true;

        int result = am.requestAudioFocus(
                mFocusChangeListener,
                streamType,
                AudioManager.AUDIOFOCUS_GAIN
        );

        return (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) ?
                true:false;
    }

    public static int getBluetoothState() {
        return 0;
    }
}

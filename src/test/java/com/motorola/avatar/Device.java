package com.motorola.avatar;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.motorola.moxie.common.Engine;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts for the system in tests: starts and stops the show service from the intents the app sends,
 * and reads what the engine stand-in was told.
 */
public class Device {
    private static ServiceController<Avatar> sShow;

    public static Intent showIntent(String cmdLine, String reason) {
        return new Intent(Application.getContext(), Avatar.class)
                .putExtra(AvatarReceiver.EXTRA_CMDLINE, cmdLine)
                .putExtra(AvatarReceiver.EXTRA_REASON, reason);
    }

    /** Delivers a start intent to the show service, creating it first when it is not running. */
    public static Avatar startShow(Intent intent) {
        if (sShow == null || Avatar.getInstance() == null) {
            sShow = Robolectric.buildService(Avatar.class, intent).create();
        }
        sShow.withIntent(intent).startCommand(0, 1);
        return sShow.get();
    }

    /** Runs the service start the app asked for last, as the system would. */
    public static Avatar startRequestedShow() {
        Intent intent;
        do {
            intent = shadowOf(Application.getInstance()).getNextStartedService();
        } while (intent != null && !Avatar.class.getName().equals(intent.getComponent().getClassName()));
        return intent == null ? null : startShow(intent);
    }

    /** Destroys the show service, as the system does on stopService or stopSelf. */
    public static void stopShow() {
        if (sShow != null && Avatar.getInstance() != null) {
            sShow.destroy();
        }
        sShow = null;
        // The show's start monitor would otherwise send "onStop" into a later test.
        try {
            Field monitor = AvatarActivity.class.getDeclaredField("sSpamStartActivityThread");
            monitor.setAccessible(true);
            Thread thread = (Thread) monitor.get(null);
            if (thread != null) {
                thread.interrupt();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The engine stand-in's events, oldest first, as "name[args]". */
    public static List<String> engine() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Engine.TAG)) {
            events.add(item.msg);
        }
        return events;
    }

    public static boolean engineGot(String event) {
        return engine().contains(event);
    }
}

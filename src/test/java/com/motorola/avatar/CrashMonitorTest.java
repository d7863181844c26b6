/*
 * Checks crash reporting at application start under Robolectric. With the engine build config set
 * to MOXIE_CANDIDATE, onCreate sends each mini tombstone as a non-fatal exception hit and deletes
 * it, and later uncaught exceptions go out as fatal hits. With the default config nothing is sent.
 * Hits are read back from log lines tagged GAStandIn that begin with "hit ". tearDown sets the
 * config back to MOXIE_RELEASE.
 */
package com.motorola.avatar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.motorola.moxie.common.Engine;
import com.motorola.moxie.common.Native;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class CrashMonitorTest {
    private final Application mApp = Application.getInstance();

    @After
    public void tearDown() {
        // buildConfig is a static field shared by every test in the process, so it is reset after
        // each test, even one whose assertion failed.
        Engine.buildConfig = Native.MOXIE_RELEASE;
    }

    private static File write(File dir, String name, String text) throws IOException {
        // mkdirs returns false when the folder already exists, and that result is ignored;
        // FileWriter then creates the file or overwrites it.
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileWriter w = new FileWriter(file)) {
            w.write(text);
        }
        return file;
    }

    /** The hits the analytics stand-in was given, as it logs them. */
    private static List<String> hits() {
        // Other messages under the tag are dropped. Each call rereads the whole log, so a list
        // taken earlier does not pick up later hits.
        return ShadowLog.getLogsForTag("GAStandIn").stream().map(item -> item.msg)
                .filter(msg -> msg.startsWith("hit ")).collect(Collectors.toList());
    }

    @Test
    public void startWithBuildConfigThreeSendsMiniDumpsAndDeletesThem() throws Exception {
        File data = new File(mApp.getApplicationInfo().dataDir);
        File tombstones = new File(data, "tombstones");
        File showTombstones = new File(data, "content/windyday/tombstones");
        // Only the two files whose names end in _mini should be sent, one from tombstones and one
        // from the show's content tombstones; the full dump and the .txt file beside them must
        // stay.
        File mini = write(tombstones, "tombstone_01_mini", "signal 11\nin nOnDrawFrame\n");
        File showMini = write(showTombstones, "tombstone_ab_mini", "signal 6");
        File full = write(tombstones, "tombstone_01", "full dump");
        File text = write(tombstones, "tombstone_02_mini.txt", "notes");

        Engine.buildConfig = Native.MOXIE_CANDIDATE;
        mApp.onCreate();

        List<String> exceptions = hits().stream().filter(h -> h.contains("&t=exception"))
                .collect(Collectors.toList());
        assertEquals(2, exceptions.size());
        // The newline in the file is gone from the reported description, so "signal 11\nin
        // nOnDrawFrame" is expected as "signal 11in nOnDrawFrame".
        assertTrue(exceptions.stream().anyMatch(h -> h.contains("&exd=signal 11in nOnDrawFrame")));
        assertTrue(exceptions.stream().anyMatch(h -> h.contains("&exd=signal 6")));
        assertTrue(exceptions.stream().allMatch(h -> h.contains("&exf=0")
                && h.contains("&cd8=SESSION_TYPE_CRASH_REPORT")));
        // After the reports are sent, a session-end hit must be the last one logged.
        assertTrue(hits().get(hits().size() - 1).contains("&sc=end"));
        assertFalse(mini.exists());
        assertFalse(showMini.exists());
        assertTrue(full.exists());
        assertTrue(text.exists());

        // from then on an uncaught exception is reported as a fatal one
        Thread crash = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        crash.start();
        crash.join();
        // The thread dies from the exception, and join waits for it; the uncaught-exception
        // handling set up by onCreate must then have logged exactly one fatal hit (exf=1) for it.
        assertEquals(1, hits().stream().filter(h -> h.contains("&t=exception")
                && h.contains("IllegalStateException: boom") && h.contains("&exf=1")).count());
    }

    @Test
    public void otherBuildsSendNothing() throws IOException {
        File mini = write(new File(mApp.getApplicationInfo().dataDir, "tombstones"), "tombstone_01_mini", "signal 11");
        // Without MOXIE_CANDIDATE, no hit is logged and the mini dump stays on disk.
        mApp.onCreate();
        assertTrue(hits().isEmpty());
        assertTrue(mini.exists());
    }
}

/*
 * Exercises the package launcher activity over show folders laid out in the app data folder, each
 * holding an app.lua. The list is expected to show the folder names the launcher finds. Launch and
 * make-shortcut act on the selected item and finish the activity. The show service they request is
 * then run through Device, which stops it after each test, and the engine's play event is checked
 * for the command line built from the data paths, scene, record and replay options. The debug
 * tab's clean button and linked checkboxes come last.
 */
package com.motorola.avatar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private final Application mApp = Application.getInstance();
    /**
     * This is the absolute app data folder, and the expected command lines are built from it.
     */
    private final String mData = mApp.getApplicationInfo().dataDir;
    private ActivityController<AvatarLauncher> mLauncher;

    @After
    public void tearDown() {
        Device.stopShow();
    }

    private void show(String path) throws IOException {
        // A show is a folder with an empty app.lua in it.
        File lua = new File(mData, path + "/app.lua");
        lua.getParentFile().mkdirs();
        lua.createNewFile();
    }

    private AvatarLauncher launcher() throws IOException {
        // Of these four layouts, only windy, beta and cloudy are expected in the list; deep/a/b is
        // not.
        show("windy");
        show("beta/scenes");
        show("deep/a/b");
        show("content/cloudy/cloudy");
        mLauncher = Robolectric.buildActivity(AvatarLauncher.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(mApp, AvatarLauncher.class))
                .setup();
        AvatarLauncher launcher = mLauncher.get();
        // Services started while the launcher was set up are dropped, so later checks see only
        // what the test's clicks start.
        shadowOf(mApp).clearStartedServices();
        return launcher;
    }

    private static void select(AvatarLauncher launcher, String name) {
        ListView list = launcher.findViewById(R.id.listViewPackages);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Clicks every item whose text equals the name, passing its index as both position and
            // id.
            if (name.equals(adapter.getItem(i))) {
                list.performItemClick(null, i, i);
            }
        }
    }

    private static void click(AvatarLauncher launcher, int id) {
        launcher.findViewById(id).performClick();
        // Idling the main looper runs the work posted by the click before the test checks the
        // outcome.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void listsPackagesAndLaunchesTheSelectedOneWithSceneRecordAndReplay() throws IOException {
        AvatarLauncher launcher = launcher();
        ListAdapter adapter = ((ListView) launcher.findViewById(R.id.listViewPackages)).getAdapter();
        List<String> listed = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            listed.add((String) adapter.getItem(i));
        }
        // The adapter's order is not relied on; the names are sorted before they are compared.
        Collections.sort(listed);
        assertEquals("[beta, cloudy, windy]", listed.toString());

        select(launcher, "cloudy");
        ((EditText) launcher.findViewById(R.id.sceneParamText)).setText("intro");
        ((CheckBox) launcher.findViewById(R.id.checkBoxRecord)).setChecked(true);
        ((CheckBox) launcher.findViewById(R.id.checkBoxPlayback)).setChecked(true);
        click(launcher, R.id.buttonLaunch);

        assertTrue(launcher.isFinishing());
        // The launch first asks for the running show service to stop, which shows up as a stop
        // request for Avatar.
        assertEquals(Avatar.class.getName(), shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
        // The start the launcher requested is run as the system would run it. A show started this
        // way reports getCanPreempt false.
        Avatar show = Device.startRequestedShow();
        assertFalse(show.getCanPreempt());
        // The expected command line has the shared folder under the data folder, then the root as
        // the show's parent folder content/cloudy, then -package, then -scene with the typed text,
        // then both record and replay to replay.rec.
        assertTrue(Device.engineGot("nOnPlayPackageEvent[-shared " + mData + "/shared -root " + mData
                + "/content/cloudy -package cloudy -scene intro -record replay.rec -replay replay.rec]"));
        // Launching also creates the shared folder.
        assertTrue(new File(mData, "shared").isDirectory());

        // once destroyed, the launcher no longer refreshes its status
        mLauncher.pause().stop().destroy();
        // Sync is disabled by hand, so the check below passes only if no status refresh runs
        // during the 300 ms of looper time after destroy.
        launcher.findViewById(R.id.buttonSync).setEnabled(false);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertFalse(launcher.findViewById(R.id.buttonSync).isEnabled());
    }

    @Test
    public void withoutASelectionLaunchAndMakeShortcutOnlySayNoPackageSelected() throws IOException {
        AvatarLauncher launcher = launcher();
        click(launcher, R.id.buttonLaunch);
        // Each button shows the same toast. reset clears it, so the second check cannot pass on
        // the first toast.
        assertEquals("No package selected!", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        click(launcher, R.id.buttonMakeShortcut);
        assertEquals("No package selected!", ShadowToast.getTextOfLatestToast());

        assertFalse(launcher.isFinishing());
        // Neither click starts a service or broadcasts a shortcut install.
        assertNull(shadowOf(mApp).getNextStartedService());
        assertTrue(shadowOf(mApp).getBroadcastIntents().stream()
                .noneMatch(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())));
    }

    @Test
    public void makeShortcutInstallsAShortcutThatPlaysTheSelectedPackage() throws IOException {
        AvatarLauncher launcher = launcher();
        select(launcher, "windy");
        click(launcher, R.id.buttonMakeShortcut);
        assertTrue(launcher.isFinishing());

        // The shortcut arrives as an install-shortcut broadcast carrying the name, the icon
        // resource and the intent to start.
        Intent install = shadowOf(mApp).getBroadcastIntents().stream()
                .filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction()))
                .findFirst().get();
        assertEquals("windy", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertTrue(install.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE) != null);
        Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(AvatarShortcut.class.getName(), shortcut.getComponent().getClassName());

        // Starting the shortcut activity from that intent requests the show. With no scene or
        // record options the command line ends at -package windy, and the root is the data folder
        // itself because windy sits directly in it.
        Robolectric.buildActivity(AvatarShortcut.class, shortcut).setup();
        assertFalse(Device.startRequestedShow().getCanPreempt());
        assertTrue(Device.engineGot("nOnPlayPackageEvent[-shared " + mData + "/shared -root " + mData
                + " -package windy]"));
    }

    @Test
    public void debugTabCleansTheSharedFolderAndKeepsRecordAndPlaybackUncheckedTogether() throws IOException {
        AvatarLauncher launcher = launcher();
        // shared/saves/app.lua is created so the clean has something to remove. Clean must delete
        // the whole shared folder and leave the shows alone.
        show("shared/saves");
        click(launcher, R.id.buttonCleanPersist);
        assertFalse(new File(mData, "shared").exists());
        assertTrue(new File(mData, "windy/app.lua").exists());

        CheckBox record = launcher.findViewById(R.id.checkBoxRecord);
        CheckBox playback = launcher.findViewById(R.id.checkBoxPlayback);
        record.setChecked(true);
        playback.setChecked(true);
        // Unchecking either box also unchecks the other, whichever one was changed.
        record.setChecked(false);
        assertFalse(playback.isChecked());
        record.setChecked(true);
        playback.setChecked(true);
        playback.setChecked(false);
        assertFalse(record.isChecked());
    }
}

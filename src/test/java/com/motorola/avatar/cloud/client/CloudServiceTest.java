/*
 * Drives the cloud sync end to end under Robolectric. Each test serves a temporary packages folder
 * from a local AssetsServer and points the client's root URL property at it. It then starts
 * CloudService and runs the queued intent by hand on the test thread. Setup fakes Wi-Fi and ample
 * free space so a download can go ahead unless a test narrows one of them. Results are read from
 * the unpacked content directory, DevicePreferences, the service's status string, broadcast
 * intents and log lines counted by hits. Tests share the Application, so setUp releases leftover
 * package locks and tearDown stops the show and the server.
 */
package com.motorola.avatar.cloud.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.assetsEndpoint.model.Doodle;
import com.google.api.services.assetsEndpoint.model.DoodleManifest;
import com.motorola.avatar.Application;
import com.motorola.avatar.Avatar;
import com.motorola.avatar.AvatarLauncher;
import com.motorola.avatar.CloudNotifyFacade;
import com.motorola.avatar.Device;
import com.motorola.avatar.Prefs;
import com.motorola.avatar.R;
import com.motorola.avatar.cloud.server.AssetsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CloudServiceTest {
    /**
     * JUnit creates a fresh root for each test and deletes it afterward, so the packages folder
     * and any generated keystore never reach the next test.
     */
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private final Application mApp = Application.getInstance();
    /**
     * Read by the assertions for the current doodle, the rejected and blacklisted doodles and the
     * unique id.
     */
    private final DevicePreferences mPrefs = new DevicePreferences(mApp);
    /**
     * Folder the server publishes from; each subfolder holds the files of one package, written by
     * addPackage.
     */
    private File mPackages;
    /**
     * The signature test replaces this server, so tearDown stops whichever server is current.
     */
    private AssetsServer mServer;

    @Before
    public void setUp() throws Exception {
        // no app screen is open (one left resumed by another test would hold the package lock)
        while (CloudNotifyFacade.isPackageLocked()) {
            // Looped rather than called once, so every outstanding lock is released before the
            // packages are set up.
            CloudNotifyFacade.unlockPackage();
        }
        mPackages = mTemp.newFolder("packages");
        // One package, windy, with two Lua files; every test expects it to be the doodle the
        // manifest offers.
        addPackage("windy", "app.lua", "scenes/main.lua");
        // Serves with the development keystore; the signature test swaps in a freshly generated
        // key so that verification fails.
        mServer = serve(new File("stubs/server/avatar-dev.p12"));
        // the device is on Wi-Fi and has room for the download and the unpacked show
        setNetwork(true, ConnectivityManager.TYPE_WIFI);
        // Registers 1,000,000 total, free and available blocks for both the download cache and the
        // data dir; withoutSpaceNothingIsDownloaded re-registers the cache with 0 free to force
        // the failure path.
        ShadowStatFs.registerStats(DeviceStorage.getDownloadCacheDir(mApp), 1000000, 1000000, 1000000);
        ShadowStatFs.registerStats(mApp.getApplicationInfo().dataDir, 1000000, 1000000, 1000000);
    }

    @After
    public void tearDown() {
        // Stops any show a test started so the next test doesn't find one playing.
        Device.stopShow();
        mServer.stop();
    }

    private AssetsServer serve(File keystore) throws Exception {
        AssetsServer server = new AssetsServer(mPackages, 0, keystore);
        // Sets CloudEndpointUtils.ROOT_URL_PROPERTY to this server's root URL; a later serve call
        // sets it again, so the newest server is the one the client reaches.
        ShadowSystemProperties.override(CloudEndpointUtils.ROOT_URL_PROPERTY, server.getRootUrl());
        return server;
    }

    /**
     * Writes each file under packages/name/ with a one-line Lua comment naming package and file,
     * e.g. "-- windy scenes/main.lua" into packages/windy/scenes/main.lua.
     */
    private void addPackage(String name, String... files) throws Exception {
        for (String file : files) {
            File f = new File(mPackages, name + "/" + file);
            // Needed for nested paths such as scenes/, whose folder doesn't exist yet.
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), ("-- " + name + " " + file).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Runs the cloud service the app asked for last, as the system runs an IntentService. */
    private void runRequestedSync() {
        Intent intent;
        // Pops started-service intents in the order they were started until one targets
        // CloudService, discarding the others; if none is left the intent is null and getComponent
        // throws, failing the test.
        do {
            intent = shadowOf(mApp).getNextStartedService();
        } while (!CloudService.class.getName().equals(intent.getComponent().getClassName()));
        // Calls onHandleIntent directly on the test thread, so the whole sync has finished before
        // the next line instead of running on a worker thread.
        Robolectric.buildService(CloudService.class, intent).create().get().onHandleIntent(intent);
        // Runs the work the sync posted to the main looper before the caller asserts anything.
        ShadowLooper.idleMainLooper();
    }

    private void sync() {
        mApp.startService(new Intent(mApp, CloudService.class));
        runRequestedSync();
    }

    private long hits(String what) {
        // Counts log entries under the GAStandIn tag whose message contains the substring; a line
        // holding it twice still counts once.
        return ShadowLog.getLogsForTag("GAStandIn").stream().filter(l -> l.msg.contains(what)).count();
    }

    private File content(String name) {
        return new File(DeviceStorage.getContentDir(mApp), name);
    }

    private Doodle manifestDoodle() throws Exception {
        // Calls the server's manifest endpoint directly, without CloudService, so a test knows the
        // id, MD5 and size the client will see.
        HttpURLConnection c = (HttpURLConnection) new URL(mServer.getRootUrl() + "assetsEndpoint/v1/getAssetNoAuth").openConnection();
        // An HttpURLConnection with output enabled sends a POST, here with an empty JSON object as
        // the body.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write("{}".getBytes(StandardCharsets.UTF_8));
        }
        // Takes the first asset of the parsed DoodleManifest; with windy as the only package, that
        // is windy's doodle.
        return JacksonFactory.getDefaultInstance().fromInputStream(c.getInputStream(), DoodleManifest.class).getAssets().get(0);
    }

    private void setNetwork(boolean connected, int type) {
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(ConnectivityManager.class);
        // A null active network stands for no connection; otherwise a connected, available
        // NetworkInfo of the given type with subtype 0.
        shadowOf(cm).setActiveNetworkInfo(!connected ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void syncFromTheLauncherInstallsAndPlaysTheDoodleOnce() {
        // A setting under the lua. prefix from the previous show, which the install must remove.
        Prefs.put("lua.PREFS_DOODLE_TITLE", "Old show");
        // Kept so the assertions can check that the app's own unique id survives the wipe.
        String id = mPrefs.getUniqueId();
        AvatarLauncher launcher = Robolectric.buildActivity(AvatarLauncher.class).setup().get();
        // The Sync button only starts the service; runRequestedSync then executes it.
        launcher.findViewById(R.id.buttonSync).performClick();
        runRequestedSync();

        // The package unpacks into content/windy with its own folder nested inside, hence
        // windy/windy/scenes/main.lua.
        assertTrue(new File(content("windy"), "windy/scenes/main.lua").isFile());
        assertEquals("windy", mPrefs.getCurrentDoodleName());
        // the old show's settings are gone, the app's stay, and a new app start keeps the show
        assertNull(Prefs.get("lua.PREFS_DOODLE_TITLE"));
        assertTrue(Prefs.contains(Prefs.PREFS_SHOWS_DELETED));
        assertEquals(id, mPrefs.getUniqueId());
        mApp.onCreate();
        assertTrue(content("windy").isDirectory());
        // Lets delayed main-looper work run so the launcher's status label shows the final status.
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        assertEquals("Done.", ((TextView) launcher.findViewById(R.id.labelStatus)).getText().toString());
        // One sync yields exactly five status-change broadcasts; adding or removing a status step
        // breaks this count.
        assertEquals(5, shadowOf(mApp).getBroadcastIntents().stream()
                .filter(i -> CloudService.ACTION_STATUS_CHANGE.equals(i.getAction())).count());
        // One download started, one completed and one session end are logged for the single sync.
        assertEquals(1, hits("&ea=DownloadInitiated"));
        assertEquals(1, hits("&ea=DownloadCompleted"));
        assertEquals(1, hits("&sc=end"));
        assertTrue(hits("DOWNLOAD_SESSION") > 0);

        String data = mApp.getApplicationInfo().dataDir;
        // The engine call expected for playing windy: shared and content roots under the app's
        // data dir, plus the package name.
        String play = "nOnPlayPackageEvent[-shared " + data + "/shared -root " + data + "/content/windy -package windy]";
        // Starts the show the sync requested, so the engine log can be checked for the play call.
        Device.startRequestedShow();
        assertTrue(Device.engineGot(play));

        // A second sync of the same manifest finds windy installed, so the initiated count stays
        // at 1.
        sync();
        assertEquals("Done.", CloudService.getStatusString());
        assertEquals(1, hits("&ea=DownloadInitiated"));

        // the launcher now lists the package, and Launch plays it as the sync did
        launcher = Robolectric.buildActivity(AvatarLauncher.class).setup().get();
        ListView list = launcher.findViewById(R.id.listViewPackages);
        assertEquals(1, list.getCount());
        assertEquals("windy", list.getAdapter().getItem(0));
        // Selects the only row; logs and started services are then cleared so the following checks
        // see only what Launch causes.
        shadowOf(list).performItemClick(0);
        ShadowLog.clear();
        shadowOf(mApp).clearStartedServices();
        launcher.findViewById(R.id.buttonLaunch).performClick();
        Device.startRequestedShow();
        // Launch must produce the same play call as the sync did.
        assertTrue(Device.engineGot(play));
    }

    @Test
    public void emptyManifestClearsTheCurrentDoodleAndARejectedDoodleIsSkipped() throws Exception {
        // Installs windy, then uninstalls it as a user would, which records windy as rejected.
        sync();
        CloudService.uninstallCurrentDoodle(mApp);
        assertTrue(mPrefs.didUserRejectedDoodle("windy"));
        // The next sync skips the rejected doodle: no content appears and the status still ends at
        // Done.
        sync();
        assertFalse(content("windy").exists());
        assertEquals("Done.", CloudService.getStatusString());

        // Marks windy current again before the server is emptied, so the next sync has a current
        // doodle to clear.
        mPrefs.setCurrentDoodleName("windy");
        // Deletes deepest paths first: reverse-sorting the paths puts children before their
        // parents, so each folder is empty by the time File.delete reaches it; the root itself
        // goes too, hence the mkdirs.
        Files.walk(mPackages.toPath()).map(java.nio.file.Path::toFile).sorted((a, b) -> b.getPath().compareTo(a.getPath())).forEach(File::delete);
        mPackages.mkdirs();
        // An empty manifest clears the current doodle and still finishes with Done.
        sync();
        assertNull(mPrefs.getCurrentDoodleName());
        assertEquals("Done.", CloudService.getStatusString());
    }

    @Test
    public void aDownloadWithTheWrongMd5IsDeletedAndBlacklistedOnTheThirdTime() throws Exception {
        Doodle doodle = manifestDoodle();
        // The cache file is named id-MD5; it is filled with zero bytes of the advertised size, so
        // its checksum does not match the manifest's.
        File cached = new File(DeviceStorage.getDownloadCacheDir(mApp), doodle.getId() + "-" + doodle.getAssetMD5());
        // Three rounds. Before each one the doodle is not yet blacklisted, and after each the bad
        // file has been removed. Only after the third round is the doodle blacklisted.
        for (int i = 1; i <= 3; i++) {
            assertFalse(mPrefs.checkIfBlacklisted(doodle));
            cached.getParentFile().mkdirs();
            Files.write(cached.toPath(), new byte[doodle.getAssetSize().intValue()]);
            sync();
            assertFalse(cached.exists());
            assertEquals("Failed to download doodle!", CloudService.getStatusString());
        }
        assertTrue(mPrefs.checkIfBlacklisted(doodle));
        // Each of the three rounds logs one DownloadBlacklisted line and one session end.
        assertEquals(3, hits("&cd=DownloadBlacklisted"));
        assertEquals(3, hits("&sc=end"));
    }

    @Test
    public void aJarSignedByAnotherKeyFailsVerificationAndIsBlacklisted() throws Exception {
        // The default server stops before one signed with a different key takes its place.
        mServer.stop();
        File other = new File(mTemp.getRoot(), "other.p12");
        // Generates an RSA key pair into a new PKCS12 keystore with the JDK's keytool; inheritIO
        // sends its output to the test's console.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "other", "-keyalg", "RSA", "-dname", "CN=Other", "-storetype", "PKCS12",
                "-keystore", other.getPath(), "-storepass", "avatar-dev", "-keypass", "avatar-dev")
                .inheritIO().start();
        // Exit code 0 means the keystore was written.
        assertEquals(0, keytool.waitFor());
        mServer = serve(other);

        sync();

        // A failed signature check leaves nothing unpacked and no current doodle, and a single
        // failure is enough to blacklist the doodle.
        assertEquals("Failed to unpack doodle: verification failed!", CloudService.getStatusString());
        assertFalse(content("windy").exists());
        assertNull(mPrefs.getCurrentDoodleName());
        assertTrue(mPrefs.checkIfBlacklisted(manifestDoodle()));
    }

    @Test
    public void withoutNetworkTheSyncWaitsAndAnUnmeteredConnectionStartsItAgain() {
        List<Integer> statuses = new ArrayList<>();
        // Records every status reported during the offline sync; the listener is removed right
        // after so later syncs don't add to the list.
        CloudService.setStatusListener(statuses::add);
        // The type is ignored when disconnected, because the active network becomes null.
        setNetwork(false, 0);
        sync();
        CloudService.setStatusListener(null);
        assertTrue(statuses.contains(CloudService.STATUS_WAITING_FOR_NETWORK));
        assertFalse(content("windy").exists());

        setNetwork(true, ConnectivityManager.TYPE_WIFI);
        // The connectivity broadcast restarts the sync; after the looper delivers it,
        // runRequestedSync executes the CloudService intent it queued.
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        runRequestedSync();
        assertTrue(content("windy").isDirectory());
    }

    @Test
    public void withoutSpaceNothingIsDownloaded() {
        // Only the download cache loses its space (100 blocks, 0 free, 0 available), so the sync
        // fails before fetching and logs one DownloadFailed.
        ShadowStatFs.registerStats(DeviceStorage.getDownloadCacheDir(mApp), 100, 0, 0);
        sync();
        assertEquals("Failed to download doodle!", CloudService.getStatusString());
        assertEquals(1, hits("&ea=DownloadFailed"));
    }

    @Test
    public void aPlayingShowRefusesTheDownloadAndIsRestartedWhenItMayBePreempted() {
        // With a show already playing, the sync must not start a download.
        Avatar show = Device.startShow(Device.showIntent("-package old", null));
        sync();
        assertFalse(content("windy").exists());
        assertEquals(0, hits("&ea=DownloadInitiated"));
        // After six seconds of main-looper time, the playing show has stopped itself.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertTrue(shadowOf(show).isStoppedBySelf());
    }

    @Test
    public void cleanFromTheLauncherEmptiesTheCloudPreferencesAndStorage() {
        sync();
        AvatarLauncher launcher = Robolectric.buildActivity(AvatarLauncher.class).setup().get();
        // Clean starts a CloudService intent; running it must clear the current doodle and the
        // installed content.
        launcher.findViewById(R.id.buttonClean).performClick();
        runRequestedSync();

        assertNull(mPrefs.getCurrentDoodleName());
        assertFalse(content("windy").exists());
    }

    @Test
    public void aPushMessageStartsASync() {
        // Delivers a push broadcast straight to GCMReceiver, carrying a message extra.
        mApp.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setClassName(mApp, GCMReceiver.class.getName()).putExtra("message", "new doodle"));
        ShadowLooper.idleMainLooper();
        Intent push;
        // Finds the GCMIntentService intent the receiver started, discarding any other service
        // intents.
        do {
            push = shadowOf(mApp).getNextStartedService();
        } while (!GCMIntentService.class.getName().equals(push.getComponent().getClassName()));
        // startCommand runs it as the system would; the CloudService start may not follow
        // synchronously, so the loop below polls for it.
        Robolectric.buildService(GCMIntentService.class, push).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        // Polls the main looper for up to five seconds of wall-clock time until the next started
        // service is CloudService; past the deadline the assertion fails.
        long end = System.currentTimeMillis() + 5000;
        while (!CloudService.class.getName().equals(peekService())) {
            assertTrue(System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
    }

    private String peekService() {
        // Peeks without removing. An intent for any other service is consumed so the next poll
        // sees the one after it. Returns the class name, or null when nothing is queued.
        Intent intent = shadowOf(mApp).peekNextStartedService();
        if (intent != null && !CloudService.class.getName().equals(intent.getComponent().getClassName())) {
            shadowOf(mApp).getNextStartedService();
        }
        return intent == null ? null : intent.getComponent().getClassName();
    }
}

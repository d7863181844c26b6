/*
 * An IntentService that, for each intent other than ACTION_CLEAN, holds a Wi-Fi lock while it
 * fetches a doodle manifest for this device's profile, downloads the first doodle listed (with
 * resume, retries and an MD5 check), and unpacks it through JarVerifier against certificates read
 * from a raw resource. Progress is published through the static status field, which setStatus
 * writes and then reports to a registered StatusListener or broadcasts. The static currentDoodle
 * and currentDownloadFile let getDownloadProgress read progress from other threads. A NotifyFacade
 * must be set through setNotifyFacade first, or every intent is dropped. DevicePreferences
 * persists the installed storage id, rejection and blacklist state, download timing and the doodle
 * status shown to users.
 */
package com.motorola.avatar.cloud.client;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.assetsEndpoint.AssetsEndpoint;
import com.google.api.services.assetsEndpoint.model.DeviceProfile;
import com.google.api.services.assetsEndpoint.model.Doodle;
import com.google.api.services.assetsEndpoint.model.DoodleManifest;
import com.motorola.avatar.cloud.facade.AnalyticsFacade;
import com.motorola.avatar.cloud.facade.NotifyFacade;
import com.motorola.avatar.cloud.listener.StatusListener;
import com.motorola.avatar.util.AndroidHelper;
import com.motorola.avatar.util.IOHelper;
import com.motorola.avatar.util.InetHelper;
import com.motorola.avatar.util.JarVerifier;
import com.motorola.avatar.util.MotorolaSettings;
import com.motorola.avatar.util.StringUtil;
import com.motorola.avatar.util.SystemSettings;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;

/**
 * Cloud service that manages all the technical and modest behavior to get fresh Avatar doodles from the cloud:
 * <ol>
 *  <li>Fetch currently installed doodle manifest for this device profile</li>
 *  <li>Download the doodles referenced in the manifest and verify integrity</li>
 *  <li>Unpack doodle into device storage and store its name and version for the future</li>
 * </ol>
 */
public class CloudService extends IntentService {

    public static final String TAG = CloudService.class.getSimpleName();

    public static final boolean DEBUG = false;

    /**
     * Service status codes 0 to 10, written by setStatus and mapped to text by getStatusString;
     * isBusy treats only 1 to 3 as busy.
     */
    public static final int STATUS_IDLE = 0;
    public static final int STATUS_SYNCING = 1;
    public static final int STATUS_DOWNLOADING = 2;
    public static final int STATUS_UNPACKING = 3;
    public static final int STATUS_COMPLETED = 4;
    public static final int STATUS_FAILED_DOWNLOAD_MANIFEST = 5;
    public static final int STATUS_FAILED_DOWNLOAD_DOODLE = 6;
    public static final int STATUS_FAILED_UNPACK_STORAGE = 7;
    public static final int STATUS_FAILED_UNPACK_VERIFY = 8;
    public static final int STATUS_FAILED_UNPACK_UNKNOWN = 9;
    public static final int STATUS_WAITING_FOR_NETWORK = 10;

    /**
     * Doodle state values saved through DevicePreferences.setDoodleStatus, numbered from 21 so
     * they never overlap the STATUS_ codes.
     */
    public static final int DOODLE_COMING_SOON = 21;
    public static final int DOODLE_WAITING_FOR_NETWORK = 22;
    public static final int DOODLE_WAITING_FOR_DOWNLOAD = 23;
    public static final int DOODLE_READY = 24;


    /**
     * Manifest attempts sleep count times 5 s after each failure, so five failed attempts spend
     * 5+10+15+20+25 = 75 s asleep.
     */
    private static final int MANIFEST_RETRIES = 5;
    private static final int MANIFEST_RETRY_EXP_TIME_MS = 5*1000;
    /**
     * Download attempts sleep count times 3 s after each failure, so ten failed attempts spend
     * 3+6+...+30 = 165 s asleep.
     */
    private static final int DOWNLOAD_RETRIES = 10;
    private static final int DOWNLOAD_RETRY_EXP_TIME_MS = 3*1000;
    /**
     * A partial download smaller than 5,000,000 bytes is deleted and restarted instead of resumed.
     */
    private static final long MIN_SIZE_FOR_RESUME = 5000000;
    /**
     * Minimum gap between manifest checks over a metered network: the run interval minus 30
     * minutes, or 0 when the interval is 30 minutes or less. For example, a 6 hour interval gives
     * 5.5 hours.
     */
    private static final long METERED_FETCH_EXP_TIME_MS = (OnBootService.TIME_BETWEEN_RUNS_MS > (30*60*1000)) ? (OnBootService.TIME_BETWEEN_RUNS_MS - (30*60*1000)) : 0;

    /**
     * Broadcast by setStatus only when no StatusListener is registered.
     */
    public static final String ACTION_STATUS_CHANGE = "com.motorola.avatar.cloud.client.STATUS_CHANGE";

    /**
     * Static, so shared by every service instance and set from outside through the static setters
     * below.
     */
    private static AnalyticsFacade sAnalyticsFacade;
    private static NotifyFacade sNotifyFacade;
    private static StatusListener sStatusListener;

    /**
     * Volatile because the worker thread writes it while the static getters may read it from other
     * threads.
     */
    private static volatile int status = STATUS_IDLE;

    /**
     * Non-null only while downloadDoodle runs for the current doodle; getDownloadProgress divides
     * the file's length by the doodle's asset size.
     */
    private static volatile Doodle currentDoodle = null;
    private static volatile File currentDownloadFile = null;

    private DeviceStorage mDeviceStorage;
    private DevicePreferences mDevicePreferences;


    /**
     * Intent action that wipes preferences and storage instead of syncing.
     */
    public static final String ACTION_CLEAN = "ACTION_CLEAN";

    private static String OAUTH2_AUDIENCE = "server:client_id:YOUR_CLIENT_ID.apps.googleusercontent.com";

    /**
     * The name passed to super names the IntentService worker thread; both helpers are built here,
     * so every handled intent uses the same instances.
     */
    public CloudService() {
        super("CloudService");

        mDeviceStorage = new DeviceStorage(this);
        mDevicePreferences = new DevicePreferences(this);
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, so the sync steps below never
     * overlap within this service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // kill immediately if we don't have a notification facade set
        if (sNotifyFacade == null) return;

        // A default analytics facade is installed so later analytics calls need no null checks.
        if (sAnalyticsFacade == null) {
            sAnalyticsFacade = new AnalyticsFacade.DefaultAnalyticsFacade(); // so we don't need to check for NPE everywhere
        }

        // When the notify facade reports Avatar disabled, neither a clean nor a sync happens.
        if (!sNotifyFacade.isAvatarEnabled()) return;

        if (ACTION_CLEAN.equals(intent.getAction())) {
            cleanup();
        }
        else {
            // The sync runs at minimum thread priority.
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            NetworkConnectReceiver.reset();

            WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            // The Wi-Fi lock is held across the whole sync, and the finally block releases it even
            // if the sync throws.
            final WifiManager.WifiLock wl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Avatar Cloud Service");
            wl.acquire();
            try {
                downloadAssetsFromCloud();
            } finally {
                wl.release();
            }
        }
    }

    /**
     * Must be called before intents arrive; while it is null, onHandleIntent returns at once.
     */
    public static void setNotifyFacade(NotifyFacade facade) {
        sNotifyFacade = facade;
    }

    public static void setAnalyticsFacade(AnalyticsFacade analytics) {
        sAnalyticsFacade = analytics;
    }

    /**
     * When set, status changes go to this listener instead of the ACTION_STATUS_CHANGE broadcast.
     */
    public static void setStatusListener(StatusListener listener) {
        sStatusListener = listener;
    }

    /**
     * Returns true only if an active network exists and is connected; with unmeteredUseOnly it
     * must also be unmetered. No active network gives false.
     */
    private boolean checkCanUseNetwork(boolean unmeteredUseOnly) {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            if (unmeteredUseOnly) {
                return !connectivityManager.isActiveNetworkMetered();
            }
            else {
                return true;
            }
        }
        return false;
    }

    /**
     * Rate-limits metered use and records the check time in seconds whenever it allows it, so a
     * granted call starts a new window. With a 19800 s gap, a last check 10000 s ago gives false
     * and 20000 s ago gives true. A negative difference (clock moved back) also gives true and
     * resets the timestamp.
     */
    private boolean canUseMeteredNetwork() {
        boolean canUseMetered = true;
        long currentTimeSec = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        long lastTimeSec = mDevicePreferences.getLastCheckOverCell();
        long diff = currentTimeSec - lastTimeSec;
        if (diff < 0) {
            mDevicePreferences.setLastCheckOverCell(currentTimeSec);
        }
        else if (diff > TimeUnit.MILLISECONDS.toSeconds(METERED_FETCH_EXP_TIME_MS)) {
            mDevicePreferences.setLastCheckOverCell(currentTimeSec);
        }
        else {
            canUseMetered = false;
        }
        return canUseMetered;
    }

    /**
     * Order matters: fetch the manifest, pick the first doodle, skip if rejected or already
     * installed, clear the old install, download, check space, extract and verify, then record the
     * install.
     */
    private void downloadAssetsFromCloud() {
        setStatus(STATUS_IDLE);
        // Loaded before any network work; an empty list results if the resource cannot be parsed.
        ArrayList<X509Certificate> trustedCerts = getTrustedCerts();

        setStatus(STATUS_SYNCING);
        DoodleManifest manifest = fetchManifest();

        // A null manifest means no usable network or all retries failed; this overwrites any
        // WAITING_FOR_NETWORK status set inside fetchManifest.
        if (manifest == null) {
            setStatus(STATUS_FAILED_DOWNLOAD_MANIFEST);
            return;
        }

        List<Doodle> doodles = manifest.getAssets();

        // do nothing if no avatar is specified, or REMOVED
        if (doodles == null || doodles.size() == 0) {
            // An empty manifest clears the stored name, title and Wi-Fi text, but leaves the
            // content dir and storage id untouched.
            setStatus(STATUS_COMPLETED);
            mDevicePreferences.removeCurrentDoodleName();
            mDevicePreferences.removeDoodleTitle();
            mDevicePreferences.removeEnableWifiText();
            return;
        }

        // only the first doodle of the manifest is handled
        Doodle doodle = doodles.get(0);

        // if the user uninstalled doodle, no more downloads
        if (mDevicePreferences.didUserRejectedDoodle(doodle.getName())) {
            setStatus(STATUS_COMPLETED);
            return;
        }

        File contentDir = mDeviceStorage.getContentDir();
        File doodleDir = new File(contentDir, doodle.getName());
        // Created now because the shared dir path is passed to downloadCompleted in both install
        // branches.
        File sharedDir = mDeviceStorage.getSharedDir();
        sharedDir.mkdirs();

        // Combines id and MD5, so a new asset under the same id gets a new storage id and is
        // reinstalled.
        String storageId = getStorageId(doodle);

        // check if there's already the most current doodle downloaded, so we do nothing
        if (StringUtil.compare(storageId, mDevicePreferences.getCurrentAssetStorageId())) {
            sNotifyFacade.downloadCompleted(doodleDir.getAbsolutePath(), doodle.getName(), sharedDir.getAbsolutePath());
            setStatus(STATUS_COMPLETED);
        }
        else if (sNotifyFacade.shouldDownloadStart(this)){
            sAnalyticsFacade.sessionLaunched(this, AnalyticsFacade.SessionType.CLOUD);

            // removed current doodle from storage and repositories, by now
            IOHelper.deleteRecursively(contentDir);
            mDevicePreferences.saveCurrentAssetStorageId(null);
            mDevicePreferences.removeCurrentDoodleName();
            mDevicePreferences.setDoodleTitle(doodle.getTitle());
            mDevicePreferences.setEnableWifiText(doodle.getEnableWifiText());

            sNotifyFacade.onNewDoodle(doodle.getName(), doodle.getTitle());
            setStatus(STATUS_DOWNLOADING);
            // Set just for the download so getDownloadProgress can report it; both fields are
            // cleared whatever the result.
            currentDoodle = doodle;
            File downloadedFile = downloadDoodle(doodle);
            currentDoodle = null;
            currentDownloadFile = null;
            // Null covers blacklisting, no space, no network, a partial file and an MD5 mismatch.
            if (downloadedFile == null) {
                setStatus(STATUS_FAILED_DOWNLOAD_DOODLE);
                return;
            }

            // Check for space available on internal storage before unpacking
            if (!IOHelper.isStorageSpaceAvailable(getApplicationInfo().dataDir, doodle.getUnpackedAssetSize())) {
                setStatus(STATUS_FAILED_UNPACK_STORAGE);
                sAnalyticsFacade.downloadInvalid(AnalyticsFacade.DownloadInvalidReason.STATUS_FAILED_UNPACK_STORAGE);
                return;
            }

            // space available immediately to unpack files
            doodleDir.mkdirs();

            // follows installation process by unpacking zipped file into content dir
            setStatus(STATUS_UNPACKING);
            JarFile jarFile = null;
            try {
                jarFile = new JarFile(downloadedFile);
                // Sleeps 5 ms each time the copy asks whether to continue and always continues,
                // which slows extraction.
                IOHelper.CopyControl copyControl = new IOHelper.CopyControl() {
                    @Override
                    public boolean shouldContinueCopy() {
                        try {Thread.sleep(5);} catch (InterruptedException e1) {}
                        return true;
                    }
                };
                JarVerifier.extractAndVerify(jarFile, doodleDir, copyControl, trustedCerts);
                // A vanished file becomes an IOException, handled below as an unknown unpack
                // failure.
                if (!downloadedFile.exists()) {
                    throw new IOException("Downloaded file was deleted during extraction");
                }
                sAnalyticsFacade.downloadVerified(doodle.getId());

            } catch(SecurityException e) {
                // Verification failure blacklists the asset and deletes the download so it is
                // neither resumed nor reused.
                setStatus(STATUS_FAILED_UNPACK_VERIFY);
                IOHelper.deleteRecursively(doodleDir);
                mDevicePreferences.blacklistAsset(doodle);
                downloadedFile.delete();
                sAnalyticsFacade.downloadInvalid(AnalyticsFacade.DownloadInvalidReason.STATUS_FAILED_UNPACK_VERIFY);
                return;
            } catch(Exception e) {
                // Other failures keep the downloaded file, which downloadDoodle accepts without
                // downloading again when its size matches.
                setStatus(STATUS_FAILED_UNPACK_UNKNOWN);
                IOHelper.deleteRecursively(doodleDir);
                sAnalyticsFacade.downloadInvalid(AnalyticsFacade.DownloadInvalidReason.STATUS_FAILED_UNPACK_UNKNOWN);
                return;
            } finally {
                IOHelper.close(jarFile);
            }

            // cleanup downloaded file only if extraction was OK
            downloadedFile.delete();

            // if extraction and verification were OK (no exception thrown), save that this doodle is the installed one
            mDevicePreferences.setCurrentDoodleName(doodle.getName());
            // The name and storage id are saved last, so they mark the doodle installed only after
            // a full success.
            mDevicePreferences.saveCurrentAssetStorageId(storageId);
            sNotifyFacade.downloadCompleted(doodleDir.getAbsolutePath(), doodle.getName(), sharedDir.getAbsolutePath());
            setStatus(STATUS_COMPLETED);
        }
        else {
            // The facade declined to start, so nothing is changed on device.
            setStatus(STATUS_COMPLETED);
        }
    }

    /**
     * Returns the verified downloaded file, or null on any failure; the file may be reused from an
     * earlier run.
     */
    private File downloadDoodle(final Doodle doodle) {
        File assetFile = null;

        // A blacklisted doodle returns null without any analytics event.
        if(!mDevicePreferences.checkIfBlacklisted(doodle)) {
            sAnalyticsFacade.downloadInitiated(doodle.getId());

            File downloadDir = mDeviceStorage.getDownloadCacheDir();
            downloadDir.mkdirs();

            String storageId = getStorageId(doodle);
            // The cache file is named by storage id, so a later run finds the same partial file
            // for this exact asset.
            assetFile = new File(downloadDir, storageId);
            currentDownloadFile = assetFile;

            /*
             * Before downloading, we check if file is already there (maybe we're resuming).
             */
            boolean downloaded = false;
            // For an expected size of 20,000,000: a 20,000,000 file skips the download, 25,000,000
            // is deleted, 3,000,000 is deleted, and 8,000,000 is kept and resumed.
            if (assetFile.exists()) {
                // accept download underway check for resume
                if (assetFile.length() == doodle.getAssetSize()) {
                    downloaded = true;
                }
                // sizes mismatch, check if current weird progress may change decision
                else if (assetFile.length() > doodle.getAssetSize()) {
                    assetFile.delete();
                }
                else { // not bigger nor equal, so must be lower
                    // if download is less than 5Mb, forget about resume. It's like if we start from scratch anyway.
                    if (assetFile.length() < MIN_SIZE_FOR_RESUME) {
                        assetFile.delete();
                    }
                }
            }

            // Computed after the deletions above; a deleted or missing file has length 0, so that
            // case is not a resume.
            boolean isResume = assetFile.length() > 0;
            mDevicePreferences.markStartDownload(storageId, isResume);
            if (!downloaded) {
                final String cdnUrl = doodle.getAssetUrl();
                // Holds the bytes still to download; the space check doubles it to cover
                // unpacking, so 12,000,000 remaining needs 24,000,000 free.
                long freeSpace = doodle.getAssetSize() - assetFile.length();
                String path = downloadDir.getAbsolutePath();

                /*
                 * Check if we have usable space in device, since we need room for downloading and unpacking
                 */
                if (!IOHelper.isStorageSpaceAvailable(path, 2 * freeSpace)) {
                    sAnalyticsFacade.downloadFailed(doodle.getId(), "Space for download cache is not available");
                    return null;
                }


                int count = 1;
                while (count <= DOWNLOAD_RETRIES) {
                    // Checked before every attempt; without a usable network the whole download
                    // ends and a connectivity receiver is registered to wait.
                    if (!checkCanUseNetwork(doodle.getUnmeteredOnly())) {
                        mDevicePreferences.setDoodleStatus(CloudService.DOODLE_WAITING_FOR_NETWORK);
                        setStatus(STATUS_WAITING_FOR_NETWORK);
                        NetworkConnectReceiver.notifyOnConnectivity(getApplicationContext(), doodle.getUnmeteredOnly());
                        sAnalyticsFacade.downloadFailed(doodle.getId(), "Lost network connection, waiting for access");
                        return null;
                    }
                    else {
                        mDevicePreferences.setDoodleStatus(CloudService.DOODLE_WAITING_FOR_DOWNLOAD);
                    }

                    long startTimestamp = System.currentTimeMillis();

                    try {
                        // Stops the copy as soon as the network is lost, or becomes metered when
                        // the doodle allows only unmetered networks.
                        IOHelper.CopyControl copyControl = new IOHelper.CopyControl() {
                            @Override
                            public boolean shouldContinueCopy() {
                                return checkCanUseNetwork(doodle.getUnmeteredOnly());
                            }
                        };
                        InetHelper.downloadAsset(cdnUrl, assetFile, copyControl);
                        // A copy stopped early by copyControl also reaches this break; the size
                        // check below catches the partial file.
                        break; // if we got here, the file download was COMPLETED or PARTIAL
                    } catch (IOException e) {
                        // waits some time before retrying download
                    } catch(Exception e) {
                    } finally {
                        // Elapsed time is recorded for every attempt, failed or not, to build the
                        // cumulative download time.
                        long finishTimestamp = System.currentTimeMillis();
                        mDevicePreferences.addDownloadTime(storageId, finishTimestamp - startTimestamp);
                    }

                    // Reached only after an exception, giving a linear backoff of 3 s, 6 s, 9 s
                    // and so on.
                    try {Thread.sleep(count * DOWNLOAD_RETRY_EXP_TIME_MS);} catch (InterruptedException e1) {}
                    count++;
                }
            }

            /*
             * If downloaded file has not the expected size, then this means download failed, and no retry
             * was available.
             */
            if (assetFile.length() < doodle.getAssetSize()) {
                sAnalyticsFacade.downloadFailed(doodle.getId(), "Partial download");
                return null;
            }
            /*
             * MD5 is verified only after download completed. If it didn't, no use to calculate anyway.
             */
            String downloadMD5 = IOHelper.verifyMD5(assetFile);

            /*
             * Check if MD5 matches, so we really got the same file that the manifest expects.
             */
            if (doodle.getAssetMD5().equalsIgnoreCase(downloadMD5)) {
                // Timing stats are read, reported to analytics and then cleared for this storage
                // id.
                long downloadTime = mDevicePreferences.markCompleteDownload(storageId);
                long cumulativeTime = mDevicePreferences.getCumulativeDownloadTime(storageId);
                mDevicePreferences.clearDownloadStats(storageId);
                sAnalyticsFacade.downloadCompleted(doodle.getId(), downloadTime, cumulativeTime);
            }
            else {
                // A mismatch is recorded with the computed digest and the file is deleted, so the
                // next run starts from scratch.
                mDevicePreferences.markDownloadAsBad(doodle, downloadMD5);
                sAnalyticsFacade.downloadBlacklisted(doodle.getId());
                assetFile.delete();
                return null;
            }
        }
        else {
            return null;
        }
        return assetFile;
    }

    /**
     * Builds id plus "-" plus MD5, for example id 42 with MD5 "ab12" gives "42-ab12".
     */
    private String getStorageId(Doodle doodle) {
        return doodle.getId() + "-" + doodle.getAssetMD5();
    }

    private DoodleManifest fetchManifest() {
        // The initializer does nothing, so requests go out without extra setup, matching the
        // no-auth RPC used below.
        HttpRequestInitializer initializer = new HttpRequestInitializer() {
            public void initialize(HttpRequest httpRequest) throws IOException {
            }
        };
        AssetsEndpoint.Builder builder = new AssetsEndpoint.Builder(
                AndroidHttp.newCompatibleTransport(),
                new JacksonFactory(),
                initializer);

        builder.setApplicationName(getString(R.string.app_name));
        AssetsEndpoint endpoint = CloudEndpointUtils.updateBuilder(builder).build();
        AssetsEndpoint.AssetsEndpointOperations.GetAssetsNoAuth getAssetsRPC = null;
        DoodleManifest manifest = null;
        DeviceProfile dp = getDeviceProfile();
        // Decided once per fetch; calling canUseMeteredNetwork consumes the metered window even if
        // the fetch fails.
        boolean unmeteredUseOnly = !canUseMeteredNetwork();
        for (int count = 1; count <= MANIFEST_RETRIES; count++) {
            // Without a usable network the fetch gives up at once, with no retries, and waits for
            // connectivity.
            if (!checkCanUseNetwork(unmeteredUseOnly)) {
                setStatus(STATUS_WAITING_FOR_NETWORK);
                NetworkConnectReceiver.notifyOnConnectivity(getApplicationContext(), unmeteredUseOnly);
                return null;
            }

            // Reset so a failed execute cannot leave an earlier result in place.
            manifest = null;
            try {
                getAssetsRPC = endpoint.assetsEndpoint().getAssetsNoAuth(dp);
                manifest = getAssetsRPC.execute();
            }
            catch (Exception e) {
            }
            // if a valid manifest is not retrieved, retry
            if (manifest != null) {
                // COMING_SOON is set both on success and after retries run out, but not on the
                // no-network return.
                mDevicePreferences.setDoodleStatus(CloudService.DOODLE_COMING_SOON);
                return manifest;
            }
            try {Thread.sleep(count * MANIFEST_RETRY_EXP_TIME_MS);} catch (InterruptedException e1) {}
        }
        mDevicePreferences.setDoodleStatus(CloudService.DOODLE_COMING_SOON);
        return null;
    }

    /**
     * Builds the request profile from device build data, carrier, stored ids and the privacy
     * setting.
     */
    private DeviceProfile getDeviceProfile() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm.getNetworkOperatorName();

        DeviceProfile dp = new DeviceProfile();
        dp.setDeviceUniqueId(mDevicePreferences.getUniqueId());
        dp.setEnvironment(Build.TYPE);
        dp.setPhoneModel(Build.MODEL);
        dp.setApkVersionCode(AndroidHelper.getVersion(this));
        dp.setCarrier(operator);

        // Bucket used in development for manual push of assets
        String bucket = SystemSettings.getProperty("debug.avatar.bucket", "default");

        dp.setBucket(bucket);
        dp.setSegmentNumber(mDevicePreferences.getSegmentNumber());
        TimeZone tz = TimeZone.getDefault();
        // Short standard-time name, such as "PST", even while daylight time is in effect.
        String tzName = tz.getDisplayName(false, TimeZone.SHORT);
        dp.setTimezone(tzName);
        dp.setCompletedEpisodes(null);
        dp.setStartedEpisodes(null);
        // A missing setting reads as 0, so saving the profile is allowed only when the setting is
        // nonzero.
        int helpImprove = MotorolaSettings.getInstance(getApplicationContext()).getInt("privacy_help_improve_products", 0);
        dp.setProfileSaveAllowed(helpImprove != 0);
        return dp;
    }

    /**
     * Reads certificates one after another while bytes remain; any error stops parsing and returns
     * those read so far, which may be none.
     */
    private ArrayList<X509Certificate> getTrustedCerts() {
        Resources res = getResources();
        InputStream caInput = res.openRawResource(R.raw.avatar_cert_prod);
        BufferedInputStream caBuffer = new BufferedInputStream(caInput);
        ArrayList<X509Certificate> trustedCerts = new ArrayList<X509Certificate>();

        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            while (caBuffer.available() > 0) {
                X509Certificate caCert = (X509Certificate)cf.generateCertificate(caBuffer);
                trustedCerts.add(caCert);
            }
        } catch (Exception e) {
        } finally {
            IOHelper.close(caBuffer);
        }
        return trustedCerts;
    }


    public static int getStatus() {
        return status;
    }

    /**
     * WAITING_FOR_NETWORK and the failed states are not busy, so callers may start another sync
     * then.
     */
    public static boolean isBusy() {
        return status == STATUS_SYNCING || status == STATUS_DOWNLOADING
                || status == STATUS_UNPACKING;
    }

    public static String getStatusString() {
        String msg = null;

        switch (status) {
        case STATUS_IDLE: msg = "Idle."; break;
        case STATUS_SYNCING: msg = "Fetching manifest..."; break;
        case STATUS_DOWNLOADING: msg = "Downloading doodle..."; break;
        case STATUS_COMPLETED: msg = "Done."; break;
        case STATUS_UNPACKING: msg = "Unpacking doodle..."; break;
        case STATUS_FAILED_DOWNLOAD_MANIFEST: msg = "Failed to download manifest!"; break;
        case STATUS_FAILED_DOWNLOAD_DOODLE: msg = "Failed to download doodle!"; break;
        case STATUS_FAILED_UNPACK_STORAGE: msg = "Failed to unpack doodle: out of space!"; break;
        case STATUS_FAILED_UNPACK_VERIFY: msg = "Failed to unpack doodle: verification failed!"; break;
        case STATUS_FAILED_UNPACK_UNKNOWN: msg = "Failed to unpack doodle: unknown error!"; break;
        case STATUS_WAITING_FOR_NETWORK: msg = "Waiting for wifi network..."; break;
        default: msg = "Unknown";
        }

        return msg;
    }

    /**
     * Calculates current doodle download progress for UI
     * @return float that goes from 0 when download has begun and 1 when download is complete
     */
    public static float getDownloadProgress() {
        // Each volatile field is read once into a local, so both values belong to the same moment;
        // 8,000,000 of 20,000,000 bytes gives 0.4, and any exception gives -1.
        float progress = 0f;
        Doodle doodle = currentDoodle;
        File currentFile = currentDownloadFile;
        if (doodle != null && currentFile != null) {
            try {
                progress = currentFile.length() * 1f / doodle.getAssetSize();
            }
            catch (Exception e) {
                progress = -1f;
            }
        }
        return progress;
    }

    /**
     * Static, so it builds its own helpers from the given context. It needs both a storage id and
     * a name, marks the doodle rejected so syncs skip it, and returns false if nothing is
     * installed or any step throws.
     */
    public static boolean uninstallCurrentDoodle(Context context) {
        DeviceStorage deviceStorage = new DeviceStorage(context);
        DevicePreferences devicePreferences = new DevicePreferences(context);

        try {
            // some avatar doodle currently installed?
            if (devicePreferences.getCurrentAssetStorageId() != null &&  devicePreferences.getCurrentDoodleName() != null) {
                devicePreferences.setUserRejectedDoodle(devicePreferences.getCurrentDoodleName(), true);
                File contentDir = deviceStorage.getContentDir();
                IOHelper.deleteRecursively(contentDir);
                devicePreferences.saveCurrentAssetStorageId(null);
                devicePreferences.removeCurrentDoodleName();
                // successfully removed current app
                return true;
            }
        }
        catch (Exception e) {
        }
        // no avatar doodle installed yet
        return false;
    }

    /**
     * Wipes all stored preferences and device storage, including rejection and blacklist state.
     */
    private void cleanup() {
        mDevicePreferences.clear();
        mDeviceStorage.clear();
    }

    /**
     * The status field is written before notifying, so a listener or broadcast receiver calling
     * getStatus sees the new value; the broadcast carries only its action.
     */
    private void setStatus(int newStatus) {
        status = newStatus;
        if (sStatusListener != null) {
            sStatusListener.statusChanged(newStatus);
        }
        else {
            Intent intent  = new Intent();
            intent.setAction(ACTION_STATUS_CHANGE);
            sendBroadcast(intent);
        }
    }
}

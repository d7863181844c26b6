/*
 * Persists the cloud client's per-device state in Android SharedPreferences: a lazily created
 * random id and segment number, the current doodle's name, title and status, a cell-check time, an
 * asset blacklist, download timing and user rejections. Scalar values live in the default
 * preferences file, while per-asset and per-doodle data live in five private named files keyed by
 * the caller's strings. Every method locks on DevicePreferences.class and writes with commit(), so
 * read-modify-write sequences are serialized across all instances in the process, including the
 * short-lived ones the static helpers create. Checksum failures flow from markDownloadAsBad into
 * blacklistAsset, and checkIfBlacklisted expires entries lazily; download timing expects
 * markStartDownload before markCompleteDownload and addDownloadTime.
 */
package com.motorola.avatar.cloud.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import com.google.api.services.assetsEndpoint.model.Doodle;

import java.util.Random;
import java.util.UUID;

public class DevicePreferences {

    /**
     * Number of reports of one expected/received checksum pair that triggers blacklisting;
     * compared with >=, so the third report blacklists.
     */
    private static final long MAX_MD5_FAIL = 3;
    /**
     * Evaluated as an int product, 432,000,000 ms, which is within int range before being widened
     * to long.
     */
    private static final long BLACKLIST_PERIOD = 5 * 24 * 60 * 60 * 1000; // 5 days

    private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
    private static final String PREF_LAST_CHECK_OVER_CELL = "PREF_LAST_CHECK_OVER_CELL";
    private static final String PREF_CURRENT_DOODLE = "PREF_CURRENT_DOODLE";
    private static final String PREF_DOODLE_TITLE = "PREF_DOODLE_TITLE";
    private static final String PREF_DOODLE_STATUS = "PREF_DOODLE_STATUS";
    private static final String PREF_ENABLE_WIFI_TEXT = "PREF_ENABLE_WIFI_TEXT";
    /**
     * The PREFFILE_ names are private preference file names, not keys; each file holds one entry
     * per asset, storage id or doodle name.
     */
    private static final String PREFFILE_BAD_ASSET_CANDIDATE = "PREFFILE_BAD_ASSET_CANDIDATE";
    private static final String PREFFILE_BAD_ASSETS = "PREFFILE_BAD_ASSETS";
    private static final String PREF_SEGMENT_NUMBER = "PREF_SEGMENT_NUMBER";
    private static final String PREF_ASSET_MD5 = "PREF_ASSET_MD5";
    private static final String PREFFILE_DOWNLOAD_START = "PREFFILE_DOWNLOAD_START";
    private static final String PREFFILE_DOWNLOAD_TOTAL_TIME = "PREFFILE_DOWNLOAD_TOTAL_TIME";
    private static final String PREFFILE_USER_REJECTED_DOODLE= "PREFFILE_USER_REJECTED_DOODLE";


    /**
     * Used only to open preference files; every call reopens them through it rather than caching a
     * SharedPreferences.
     */
    private Context mContext = null;

    public DevicePreferences(Context context) {
        mContext = context;
    }

    /******************************************************************
     * Getting and setting preferences
     ******************************************************************/

    public void markDownloadAsBad(Doodle doodle, String badMD5) {
        // Counts reports under the concatenation of the expected and received MD5; e.g. the third
        // report of one pair reads 2, stores 3 and blacklists the asset. The counter is not reset
        // afterwards, so each later report of that pair re-stamps the blacklist time.
        synchronized (DevicePreferences.class) {
            SharedPreferences settings = mContext.getSharedPreferences(
                    PREFFILE_BAD_ASSET_CANDIDATE, Context.MODE_PRIVATE);
            String badAssetKey = doodle.getAssetMD5() + badMD5;
            int count = settings.getInt(badAssetKey, 0);
            count++;

            Editor editor = settings.edit();
            editor.putInt(badAssetKey, count);
            editor.commit();
            if (count >= MAX_MD5_FAIL) {
                // Takes the same class lock again; Java monitors are reentrant, so this nested
                // call proceeds while the lock is held here.
                blacklistAsset(doodle);
            }
        }
    }

    public void blacklistAsset(Doodle doodle) {
        synchronized (DevicePreferences.class) {
            // The blacklist key joins the asset MD5 with its URL, unlike the candidate key, so the
            // same MD5 served from another URL gets its own entry.
            String assetID = doodle.getAssetMD5() + doodle.getAssetUrl();
            SharedPreferences settings = mContext.getSharedPreferences(PREFFILE_BAD_ASSETS,
                    Context.MODE_PRIVATE);

            Editor editor = settings.edit();
            // Stores the blacklisting moment in wall-clock ms; checkIfBlacklisted measures the
            // entry's age from it.
            editor.putLong(assetID, System.currentTimeMillis());
            editor.commit();
        }
    }

    public boolean checkIfBlacklisted(Doodle doodle) {
        boolean isBlacklisted = false;
        synchronized (DevicePreferences.class) {
            String assetID = doodle.getAssetMD5() + doodle.getAssetUrl();
            SharedPreferences settings = mContext.getSharedPreferences(PREFFILE_BAD_ASSETS,
                    Context.MODE_PRIVATE);

            // getLong returns the default 0 for a missing key, so 0 means no entry.
            long timestamp = settings.getLong(assetID, 0);

            if (timestamp != 0) {
                // Strict comparison: an entry exactly 5 days old still blocks; stamped at T and
                // checked at T+432,000,001 it is removed and false is returned.
                if ((System.currentTimeMillis() - timestamp) > BLACKLIST_PERIOD) {
                    Editor editor = settings.edit();
                    editor.remove(assetID);
                    editor.commit();
                } else {
                    isBlacklisted = true;
                }
            }
        }
        return isBlacklisted;
    }

    /**
     * Generates a random UUID on the first call and returns the stored one afterwards; the lock
     * makes the check-and-store atomic so concurrent first calls agree on one id. clear() leaves
     * this key in place.
     */
    public String getUniqueId() {
        synchronized (DevicePreferences.class) {
            SharedPreferences settings = PreferenceManager.
                    getDefaultSharedPreferences(mContext);
            String id = settings.getString(PREF_UNIQUE_ID, null);
            if (id == null) {
                String uuid = UUID.randomUUID().toString();
                Editor editor = settings.edit();
                editor.putString(PREF_UNIQUE_ID, uuid);
                editor.commit();
                return uuid;
            } else {
                return id;
            }
        }
    }

    public long getLastCheckOverCell() {
        synchronized (DevicePreferences.class) {
            SharedPreferences settings = PreferenceManager.
                    getDefaultSharedPreferences(mContext);
            // Returns 0 when no time has been stored.
            return settings.getLong(PREF_LAST_CHECK_OVER_CELL, 0);
        }
    }

    public void setLastCheckOverCell(long time) {
        synchronized (DevicePreferences.class) {
            SharedPreferences settings = PreferenceManager.
                    getDefaultSharedPreferences(mContext);
            Editor editor = settings.edit();
            editor.putLong(PREF_LAST_CHECK_OVER_CELL, time);
            editor.commit();
        }
    }

    public String getCurrentDoodleName() {
        synchronized (DevicePreferences.class) {
            SharedPreferences settings = PreferenceManager.
                    getDefaultSharedPreferences(mContext);
            // Returns null when no doodle name is stored.
            return settings.getString(PREF_CURRENT_DOODLE, null);
        }
    }

    public void setCurrentDoodleName(String doodleName) {
        synchronized (DevicePreferences.class) {
            SharedPreferences settings = PreferenceManager.
                    getDefaultSharedPreferences(mContext);
            Editor editor = settings.edit();
            editor.putString(PREF_CURRENT_DOODLE, doodleName);
            // Name and READY status go in one commit, so readers never see the new name paired
            // with an older status.
            editor.putInt(PREF_DOODLE_STATUS, CloudService.DOODLE_READY);
            editor.commit();
        }
    }

    public void removeCurrentDoodleName() {
        synchronized (DevicePreferences.class) {
            SharedPreferences settings = PreferenceManager.
                    getDefaultSharedPreferences(mContext);
            Editor editor = settings.edit();
            editor.remove(PREF_CURRENT_DOODLE);
            // Dropping the name returns the status to COMING_SOON, the same value getDoodleStatus
            // reports when no status is stored.
            editor.putInt(PREF_DOODLE_STATUS, CloudService.DOODLE_COMING_SOON);
            editor.commit();
        }
    }

    public String getDoodleTitle() {
        synchronized (DevicePreferences.class) {
            SharedPreferences settings = PreferenceManager.
                    getDefaultSharedPreferences(mContext);
            return settings.getString(PREF_DOODLE_TITLE, null);
        }
    }

    public void setDoodleTitle(String doodleTitle) {
        synchronized (DevicePreferences.class) {
            SharedPreferences settings = PreferenceManager.
                    getDefaultSharedPreferences(mContext);
            Editor editor = settings.edit();
            editor.putString(PREF_DOODLE_TITLE, doodleTitle);
            editor.commit();
        }
    }

    public void removeDoodleTitle() {
        synchronized (DevicePreferences.class) {
            SharedPreferences settings = PreferenceManager.
                    getDefaultSharedPreferences(mContext);
            Editor editor = settings.edit();
            editor.remove(PREF_DOODLE_TITLE);
            editor.commit();
        }
    }

    public String getEnableWifiText() {
        synchronized (DevicePreferences.class) {
            SharedPreferences settings = PreferenceManager.
                    getDefaultSharedPreferences(mContext);
            return settings.getString(PREF_ENABLE_WIFI_TEXT, null);
        }
    }

    public void setEnableWifiText(String enableWifiText) {
        synchronized (DevicePreferences.class) {
            SharedPreferences settings = PreferenceManager.
                    getDefaultSharedPreferences(mContext);
            Editor editor = settings.edit();
            editor.putString(PREF_ENABLE_WIFI_TEXT, enableWifiText);
            editor.commit();
        }
    }

    public void removeEnableWifiText() {
        synchronized (DevicePreferences.class) {
            SharedPreferences settings = PreferenceManager.
                    getDefaultSharedPreferences(mContext);
            Editor editor = settings.edit();
            editor.remove(PREF_ENABLE_WIFI_TEXT);
            editor.commit();
        }
    }

    public int getDoodleStatus() {
        synchronized (DevicePreferences.class) {
            SharedPreferences settings = PreferenceManager.
                    getDefaultSharedPreferences(mContext);
            return settings.getInt(PREF_DOODLE_STATUS, CloudService.DOODLE_COMING_SOON);
        }
    }

    public void setDoodleStatus(int status) {
        synchronized (DevicePreferences.class) {
            SharedPreferences settings = PreferenceManager.
                    getDefaultSharedPreferences(mContext);
            Editor editor = settings.edit();
            editor.putInt(PREF_DOODLE_STATUS, status);
            editor.commit();
        }
    }

    /**
     * Compare-and-set on the status: writes status only when the stored value equals ifStatus; a
     * missing key counts as COMING_SOON, so ifStatus COMING_SOON also matches when nothing was
     * ever stored.
     */
    public void setDoodleIfStatus(int status, int ifStatus) {
        synchronized (DevicePreferences.class) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
            int current = settings.getInt(PREF_DOODLE_STATUS, CloudService.DOODLE_COMING_SOON);
            if (current == ifStatus) {
                Editor editor = settings.edit();
                editor.putInt(PREF_DOODLE_STATUS, status);
                editor.commit();
            }
        }
    }

    public int getSegmentNumber() {
        synchronized (DevicePreferences.class) {
            SharedPreferences settings = PreferenceManager.
                    getDefaultSharedPreferences(mContext);
            // -1 marks an unassigned segment; the first call picks 1..100 (nextInt(100) gives
            // 0..99, plus 1) and stores it, so later calls return the same value unless
            // setSegmentNumber stores -1.
            int val = settings.getInt(PREF_SEGMENT_NUMBER, -1);
            if (val == -1) {
                val = new Random().nextInt(100) + 1;
                // Re-enters the class lock already held by this method.
                setSegmentNumber(val);
            }
            return val;
        }
    }

    public void setSegmentNumber(int number) {
        synchronized (DevicePreferences.class) {
            SharedPreferences settings = PreferenceManager.
                    getDefaultSharedPreferences(mContext);
            Editor editor = settings.edit();
            editor.putInt(PREF_SEGMENT_NUMBER, number);
            editor.commit();
        }
    }

    public String getCurrentAssetStorageId() {
        synchronized (DevicePreferences.class) {
            SharedPreferences settings = PreferenceManager.
                    getDefaultSharedPreferences(mContext);
            return settings.getString(PREF_ASSET_MD5, null);
        }
    }

    public void saveCurrentAssetStorageId(String storageId) {
        synchronized (DevicePreferences.class) {
            SharedPreferences settings = PreferenceManager.
                    getDefaultSharedPreferences(mContext);
            Editor editor = settings.edit();

            // A null id removes the key, so getCurrentAssetStorageId then returns null.
            if (storageId == null) {
                editor.remove(PREF_ASSET_MD5);
            } else {
                editor.putString(PREF_ASSET_MD5, storageId);
            }

            editor.commit();
        }
    }

    public void markStartDownload(String storageId, boolean isResume) {
        // Timestamp is taken before waiting for the lock, so lock contention does not shift the
        // recorded start.
        long timestamp = System.currentTimeMillis();
        synchronized (DevicePreferences.class) {
            SharedPreferences settings = mContext.getSharedPreferences(
                    PREFFILE_DOWNLOAD_START, Context.MODE_PRIVATE);

            // A fresh start, or a resume with no recorded start, stamps the start time and resets
            // the accumulated total to 0; a resume with an existing start keeps both so time from
            // earlier attempts is retained.
            if (!isResume || !settings.contains(storageId)) {
                Editor editor = settings.edit();
                editor.putLong(storageId, timestamp);
                editor.commit();

                SharedPreferences settingsTotal = mContext.getSharedPreferences(
                        PREFFILE_DOWNLOAD_TOTAL_TIME, Context.MODE_PRIVATE);

                Editor editorTotal = settingsTotal.edit();
                editorTotal.putLong(storageId, 0);
                editorTotal.commit();
            }
        }
    }

    /**
     * Returns elapsed ms since the recorded start without writing anything, e.g. start 1,000 and
     * completion 4,500 give 3,500; 0 when no start is recorded. Callers can feed the result to
     * addDownloadTime.
     */
    public long markCompleteDownload(String storageId) {
        long timestamp = System.currentTimeMillis();
        long value = 0;
        synchronized (DevicePreferences.class) {
            SharedPreferences settings = mContext.getSharedPreferences(
                    PREFFILE_DOWNLOAD_START, Context.MODE_PRIVATE);
            long prev = settings.getLong(storageId, 0);
            if (prev != 0) {
                value = timestamp - prev;
            }
        }

        return value;
    }

    public void addDownloadTime(String storageId, long downloadTime) {
        synchronized (DevicePreferences.class) {
            SharedPreferences settings = mContext.getSharedPreferences(
                    PREFFILE_DOWNLOAD_TOTAL_TIME, Context.MODE_PRIVATE);
            // A storage id with no total starts from 0.
            long prev = settings.getLong(storageId, 0);
            prev += downloadTime;
            Editor editor = settings.edit();
            editor.putLong(storageId, prev);
            editor.commit();
        }
    }

    public long getCumulativeDownloadTime(String storageId) {
        synchronized (DevicePreferences.class) {
            SharedPreferences settings = mContext.getSharedPreferences(
                    PREFFILE_DOWNLOAD_TOTAL_TIME, Context.MODE_PRIVATE);
            return settings.getLong(storageId, 0);
        }
    }

    /**
     * Removes both the start stamp and the total for one storage id, so a later markStartDownload
     * with isResume true records a new start.
     */
    public void clearDownloadStats(String storageId) {
        synchronized (DevicePreferences.class) {
            SharedPreferences settings = mContext.getSharedPreferences(
                    PREFFILE_DOWNLOAD_TOTAL_TIME, Context.MODE_PRIVATE);

            Editor editor = settings.edit();
            editor.remove(storageId);
            editor.commit();

            settings = mContext.getSharedPreferences(
                    PREFFILE_DOWNLOAD_START, Context.MODE_PRIVATE);
            editor = settings.edit();
            editor.remove(storageId);
            editor.commit();
        }
    }

    public boolean didUserRejectedDoodle(String doodleName) {
        synchronized (DevicePreferences.class) {
            SharedPreferences settings = mContext.getSharedPreferences(PREFFILE_USER_REJECTED_DOODLE,
                    Context.MODE_PRIVATE);
            // Returns false for a doodle never marked.
            return settings.getBoolean(doodleName, false);
        }
    }

    public void setUserRejectedDoodle(String doodleName, boolean value) {
        synchronized (DevicePreferences.class) {
            SharedPreferences settings = mContext.getSharedPreferences(PREFFILE_USER_REJECTED_DOODLE,
                    Context.MODE_PRIVATE);
            Editor editor = settings.edit();
            editor.putBoolean(doodleName, value);
            editor.commit();
        }
    }

    /**
     * Removes the asset, doodle name, title and wifi-text keys from the default preferences but
     * keeps the unique id, segment, last cell check and doodle status; then empties all five named
     * files.
     */
    public void clear() {
        synchronized (DevicePreferences.class) {
            SharedPreferences settings = PreferenceManager.
                    getDefaultSharedPreferences(mContext);
            Editor editor = settings.edit();
            editor.remove(PREF_ASSET_MD5);
            editor.remove(PREF_CURRENT_DOODLE);
            editor.remove(PREF_DOODLE_TITLE);
            editor.remove(PREF_ENABLE_WIFI_TEXT);
            editor.commit();

            settings = mContext.getSharedPreferences(
                    PREFFILE_BAD_ASSET_CANDIDATE, Context.MODE_PRIVATE);
            editor = settings.edit();
            editor.clear();
            editor.commit();

            settings = mContext.getSharedPreferences(PREFFILE_BAD_ASSETS,
                    Context.MODE_PRIVATE);
            editor = settings.edit();
            editor.clear();
            editor.commit();

            settings = mContext.getSharedPreferences(PREFFILE_DOWNLOAD_START,
                    Context.MODE_PRIVATE);
            editor = settings.edit();
            editor.clear();
            editor.commit();

            settings = mContext.getSharedPreferences(PREFFILE_DOWNLOAD_TOTAL_TIME,
                    Context.MODE_PRIVATE);
            editor = settings.edit();
            editor.clear();
            editor.commit();

            settings = mContext.getSharedPreferences(PREFFILE_USER_REJECTED_DOODLE,
                    Context.MODE_PRIVATE);
            editor = settings.edit();
            editor.clear();
            editor.commit();
        }
    }

    /******************************************************************
     * Static helpers for easy access
     ******************************************************************/

    public static synchronized String getUniqueId(Context context) {
        // static synchronized locks the same DevicePreferences.class monitor the instance methods
        // use, and the nested getUniqueId re-enters it.
        DevicePreferences preferences = new DevicePreferences(context);
        return preferences.getUniqueId();
    }

    public static void setUserRejectedDoodle(Context context, String doodleName, boolean value) {
        // A new instance suffices because all state lives in the preference files, not in the
        // object.
        DevicePreferences preferences = new DevicePreferences(context);
        preferences.setUserRejectedDoodle(doodleName, value);
    }
}

/*
 * Collects crash dumps left by the app and the system and reports the small ones to analytics.
 * sendTombstones scans three directories: files named like a mini tombstone are read into one
 * string each and deleted, while all other files stay on disk. Each collected string is sent as a
 * separate exception hit under a crash-report session type, and the session is then completed. The
 * analytics client is created lazily and kept in a static field across calls. Two private helpers
 * build a short account name and a compact time stamp string.
 */
package com.motorola.avatar;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class CrashMonitor {

    public static final String TAG = Avatar.TAG + "-" + CrashMonitor.class.getSimpleName();
    public static final boolean UPLOAD_TOMBSTONES = false;
        /**
         * Created on the first sendTombstones call and reused by every later call.
         */
        private static AvatarAnalytics mAnalyticsManager = null;

        /**
         * @param ctx - context
         */
        public static void sendTombstones(Context ctx) {
            if (mAnalyticsManager == null)
            {
                mAnalyticsManager = new AvatarAnalytics(ctx);
                mAnalyticsManager.initialize(AvatarAnalytics.getDefaultUID());
            }

            List<String> miniCrashList = new ArrayList<String>();
            List<String> majorCrashList = new ArrayList<String>();

            //
            // Avatar crashes get written to two different locations, in addition to the
            // ANR path at the system level.
            //
            String dataDir = ctx.getApplicationInfo().dataDir;
            String[] fileLocs = { dataDir + "/tombstones/",
                    dataDir + "/content/windyday/tombstones/", "/data/anr/"};

            // Parallel to fileLocs by index; only the system ANR directory is marked optional.
            Boolean[] optionalLocs = { false, false, true };

            Boolean miniDumpExists = false;

            // Check to see if the mini crash dump exists at each location.  If it does,
            // read it in to be sent with the exception report and delete it.
            //
            for (int ii = 0; ii < fileLocs.length; ii++) {
                String fileLoc = fileLocs[ii];
                boolean isOptional = optionalLocs[ii];
                // Each directory has its own try, so a failure in one still lets the others be
                // scanned, and strings read before the failure are kept.
                try {
                    File crashDir = new File(fileLoc);
                    if (crashDir.exists()) {
                        File [] files = crashDir.listFiles();
                        // listFiles returns null for a path that is not a directory or cannot be
                        // read.
                        if (files != null) {
                            for (File nextFile : files) {
                                // matches needs the whole name to fit: tombstone_03_mini
                                // qualifies, while tombstone_03 and tombstone_03_mini.txt do not,
                                // since a dot is outside \w.
                                if (nextFile.getName().matches("tombstone_\\w+_mini")) {
                                    miniCrashList.add(readFileIntoString(nextFile));
                                    nextFile.delete();
                                } else {
                                    majorCrashList.add(nextFile.getAbsolutePath());
                                    miniDumpExists = (!isOptional || miniDumpExists);
                                }
                            }
                        }
                    }
                }
                catch (Exception e) {
                    if (Avatar.DEBUG) Log.e(TAG, "Sending crash report failed with: "+e);
                }
            }

            // Send the mini dump strings to analytics.
            if (!miniCrashList.isEmpty()) {
                // initialize is called again here before the crash-report session dimension is
                // set.
                if (mAnalyticsManager != null) {
                    mAnalyticsManager.initialize(AvatarAnalytics.getDefaultUID());
                    mAnalyticsManager.setCustomDimension(AvatarAnalytics.SESSION_TYPE_DIMENSION_INDEX, "SESSION_TYPE_CRASH_REPORT");
                    //
                    // Send each crash as a separate hit.
                    //
                    Iterator<String> iter = miniCrashList.iterator();
                    // One hit per mini dump, in scan order, followed by a single session-complete
                    // call after all of them.
                    while (iter.hasNext()) {
                        String crashString = iter.next();
                        mAnalyticsManager.sendException(crashString, false);
                    }
                    mAnalyticsManager.sendSessionComplete();
                }
                else if (Avatar.DEBUG) {
                    Log.e(TAG, "Analytics manager is not active!");
                }
            }
        }

        /**
         * Joins lines with no separator, so a file holding "a", a newline, then "b" returns "ab";
         * any read error returns an empty string and drops text already read.
         */
        public static String readFileIntoString(File file) {
        	String returnStr = "";

        	try {
	            FileInputStream fis = new FileInputStream(file);
	            InputStreamReader input = new InputStreamReader(fis);
	            BufferedReader reader = new BufferedReader(input);
	            String line;
	            while ((line = reader.readLine()) != null) {
	            	returnStr += line;
	            }
	            fis.close();
        	}
        	catch(Exception e) {
        		// just return an empty string
        		returnStr = "";
        	}

            return returnStr;
        }

        @SuppressWarnings("unused")
        private static String getUserAccountName() {
        	Account[] accounts = AccountManager.get(Avatar.getInstance()).getAccountsByType(
        			"com.google");

        	List<String> possibleEmails = new LinkedList<String>();

        	for (Account account : accounts) {
        		possibleEmails.add(account.name);
        	}

        	if(!possibleEmails.isEmpty() && possibleEmails.get(0) != null){
        		String[] parts = possibleEmails.get(0).split("@");
        		if (parts.length > 0 && parts[0] != null)
        			return parts[0];
        	}
        	return "NO_ACCOUNT_FOUND";
        }

        /**
         * Builds month_day_minute_second from the current local time; Calendar months start at 0,
         * and the hour and year are left out, so the same string can come back in a later hour.
         */
        private static String getFTPFriendlyDate(){
        	final Calendar cal = Calendar.getInstance();
        	int month = cal.get(Calendar.MONTH);
        	int date = cal.get(Calendar.DATE);
        	int minute = cal.get(Calendar.MINUTE);
        	int second = cal.get(Calendar.SECOND);
        	String dateFTPString = month+"_"+date+"_"+minute+"_"+second;
        	return dateFTPString;
        }
}

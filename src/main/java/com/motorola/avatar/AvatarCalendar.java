/*
 * Static helpers that read the device clock and default time zone. They give the zone's raw offset
 * in hours, the current local and GMT time as {hour, minute, second}, today's date, and the signed
 * number of days to a given date. Two more helpers give the first-run and opt-out-viewed
 * timestamps in seconds, read from Prefs and reset to now when they lie in the future.
 */
package com.motorola.avatar;

import java.util.Calendar;
import java.util.TimeZone;

public class AvatarCalendar {
    public static final String TAG = Avatar.TAG + "-" + AvatarCalendar.class.getSimpleName();
    
    /**
     * Uses the raw offset, so daylight saving is ignored; milliseconds are divided down to hours
     * as a float, e.g. 19,800,000 ms gives 5.5.
     */
    public static float getTimeZoneExact() {
        TimeZone tz = TimeZone.getDefault();
        int tzOffset = tz.getRawOffset();
        
        float retVal = (float) tzOffset / 1000 / 60 / 60;
        
        return retVal;
    }

    /**
     * Integer division truncates toward zero, so a 5.5-hour zone gives 5 and a -3.5-hour zone
     * gives -3.
     */
    public static int getTimeZone() {
        TimeZone tz = TimeZone.getDefault();
        int tzOffset = tz.getRawOffset();
        
        int retVal = tzOffset / 1000 / 60 / 60;
        
        return retVal;
    }

    public static int[] getLocalTime() {
        int[] retVal = new int[3];
        
        Calendar now = Calendar.getInstance();
        retVal[0] = now.get(Calendar.HOUR_OF_DAY);
        retVal[1] = now.get(Calendar.MINUTE );
        retVal[2] = now.get(Calendar.SECOND);
        
        return retVal;      
    }

    public static int[] getGMTTime() {
        int[] retVal = new int[3];
        
        TimeZone tz = TimeZone.getTimeZone("GMT-0");
        Calendar now = Calendar.getInstance(tz);
        retVal[0] = now.get(Calendar.HOUR_OF_DAY);
        retVal[1] = now.get(Calendar.MINUTE );
        retVal[2] = now.get(Calendar.SECOND);
        
        return retVal;      
    }

    /**
     * Returns {day, month 1-12, year, day of week}; Calendar numbers the day of week 1 (Sunday) to
     * 7 (Saturday).
     */
    public static int[] getDate() {
        int[] retVal = new int[4];
        
        Calendar now = Calendar.getInstance();
        retVal[0] = now.get(Calendar.DAY_OF_MONTH);
        retVal[1] = now.get(Calendar.MONTH )+1;
        retVal[2] = now.get(Calendar.YEAR);
        retVal[3] = now.get(Calendar.DAY_OF_WEEK);
        
        return retVal;      
    }
    
    /**
     * Month is 1-based here and is converted to Calendar's 0-based month. Both instants keep the
     * current time of day, so the difference is near a whole number of days. Rounding absorbs the
     * milliseconds between the two getInstance calls and a daylight-saving hour. Future dates give
     * positive results.
     */
    public static int getDateDifferenceInDays(int day, int month, int year) {
        Calendar passedDate = Calendar.getInstance();
        passedDate.set(Calendar.YEAR, year);
        passedDate.set(Calendar.MONTH, month-1);
        passedDate.set(Calendar.DAY_OF_MONTH, day);
        
        long diff = passedDate.getTimeInMillis()-Calendar.getInstance().getTimeInMillis();
        double diffDays = diff / (24.0 * 60 * 60 * 1000);
        
        return (int)Math.round(diffDays);
    }

    /*
     * returns current time elapsed since January 1, 1970
     */
    public static int getWallClockTime() {
    	return (int)(System.currentTimeMillis() / 1000);
    }

    public static int getFirstRunTime() {
    	// A missing preference reads as 0, which is never in the future, so 0 is returned until
    	// another caller stores a time.
    	int firstTimeSecs = (int)(Prefs.get("PREFS_TIME_FIRST_RUN",0L) / 1000);
    	int currTimeSecs = getWallClockTime();
    	
    	if (firstTimeSecs > currTimeSecs) {
    		// stored time lies in the future, so reset it
    		Prefs.put("PREFS_TIME_FIRST_RUN", System.currentTimeMillis());
    	}
    	return (int)(Prefs.get("PREFS_TIME_FIRST_RUN",0L) / 1000);
    }
    
    public static int getViewedOptOutTime() {
    	int viewedTimeSecs = (int)(Prefs.get("PREFS_TIME_OPT_OUT_VIEWED",0L) / 1000);
    	int currTimeSecs = getWallClockTime();
    	
    	if (viewedTimeSecs > currTimeSecs) {
    		// stored time lies in the future, so reset it
    		Prefs.put("PREFS_TIME_OPT_OUT_VIEWED", System.currentTimeMillis());
    	}
    	return (int)(Prefs.get("PREFS_TIME_OPT_OUT_VIEWED",0L) / 1000);
    }

}

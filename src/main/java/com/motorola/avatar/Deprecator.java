package com.motorola.avatar;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Deprecator {

	private static final String TAG = Deprecator.class.getSimpleName();

	public Deprecator() {
	}
	
	static void disableAvatarApplicationComponent(Context ctxt) {
		ctxt.getPackageManager().setApplicationEnabledSetting("com.motorola.avatar", PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
	}
	
	
	/**
	 * Returns true for a positive sustainedrunCount or an existing windyday/buggynight directory.
	 * A missing or unreadable persist.lua, or a count too large for int, leaves only the directory
	 * checks.
	 */
	public static boolean shouldPostNotification(Context ctxt) {
		try {
			File persistLua = new File(DeviceStorage.getSharedDir(ctxt), "persist.lua");
			String contents = readFileAsString(persistLua);
			// Matches escaped text such as [\"sustainedrunCount\"] = 3, with optional brackets. A
			// count too large for int throws and ends the search.
			Pattern pattern = Pattern.compile("\\[?\\\\\\\"sustainedrunCount\\\\\\\"\\]? = ([0-9]+)");
			Matcher m = pattern.matcher(contents);

			while (m.find()) {
				String count = m.group(1);
				if (Integer.valueOf(count) > 0) return true;
			}
		}
		
		catch (Exception e) {}

		File windydayDir = new File(DeviceStorage.getContentDir(ctxt), "windyday");
		if (windydayDir.exists()) return true;
		File buggynightDir = new File(DeviceStorage.getContentDir(ctxt), "buggynight");
		if (buggynightDir.exists()) return true;
		
		return false;
	}

	private static String readFileAsString(File file) throws Exception {
		FileInputStream stream = new FileInputStream(file);
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
		StringBuilder sb = new StringBuilder();
		
		String line;
		while ((line = reader.readLine()) != null) {
			// Every line, including the last, ends with "\n".
			sb.append(line).append("\n");
		}
		
		reader.close();
		return sb.toString();

	}
}

/*
 * Decides, once per installed app version, whether the reading preference should be forced, using
 * the device-type-specific setting from TWAppManager. Versions already seen are kept as keys of a
 * serialized HashMap<String, Boolean> in a file in the app's files directory. The method returns
 * the setting only on the first call for a new version; later calls and all failures return false.
 */
package com.ixtazo.twpublishing.helper;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * Logic for tracking app update
 */

public class TWReadingPreferenceHelper {
	
	public static int READING_PREFERENCE_REPLICA = 0;
	
	public static int READING_PREFERENCE_NEXTGEN = 1;

	private static final String TAG = "TWReadingPreferenceHelper";

	/**
	 * Plain file name resolved against context.getFilesDir(), so the record survives app updates
	 * but not clearing the app's data.
	 */
	private static final String FORCE_READING_PREF_INFO_FILE = "reading_pref_info_file";

	
	public static boolean shouldForceReadingPreference(Context context) {
		
		boolean shouldForce = TWUtils.isTablet(context) ? TWAppManager.shouldForceTabletReadingPreference(context) : TWAppManager.shouldForcePhoneReadingPreference(context);
		
		File updateInfoFile = new File(context.getFilesDir() + "/" + FORCE_READING_PREF_INFO_FILE);
		
		// A file that was just created is empty, so the ObjectInputStream constructor hits end of
		// stream; that EOFException is logged and the map starts out empty.
		if (!updateInfoFile.exists()	) {
			try {
				updateInfoFile.createNewFile();
			} catch (IOException e) {
				Log.w(TAG, "update info file creation error: " + e.getMessage());
				return false;
			}
		}
		ObjectInputStream objInputStream = null;
		FileInputStream fileInputStream = null;
		HashMap<String, Boolean> updatesInfo = null;
		
		try {
			fileInputStream = new FileInputStream(updateInfoFile);
			objInputStream = new ObjectInputStream(fileInputStream);
			updatesInfo = (HashMap<String, Boolean>) objInputStream.readObject();
			objInputStream.close();
		} catch (EOFException e) {
			Log.w(TAG, "EOF reached: " + e.getMessage());
		} catch (IOException e) {
			Log.w(TAG, "update info file opening error: " + e.getMessage());
			return false;
		} catch (ClassNotFoundException e) {
			Log.w(TAG, "update info file opening error: " + e.getMessage());
			return false;
		} finally {
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException e) {
					Log.w(TAG, "update info file closing error: " + e.getMessage());
				}
			}
		}
		
		if (updatesInfo == null) updatesInfo = new HashMap<String, Boolean>();
		
		String appVersion = "";
		try {
		    appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.w(TAG, "getting app version error: " + e.getMessage());
			return false;
		}
		
		// Only the presence of the version key matters here; the stored Boolean is never read
		// back, so each version can force at most once.
		if (updatesInfo.containsKey(appVersion)) return false;
		
		updatesInfo.put(appVersion, Boolean.valueOf(shouldForce));
		
		ObjectOutputStream objOutputStream;
		try {
			// The whole map is rewritten, not appended, so earlier version keys are kept in the
			// new object.
			objOutputStream = new ObjectOutputStream(new FileOutputStream(updateInfoFile, false));
			objOutputStream.writeObject(updatesInfo);
			objOutputStream.flush();
			objOutputStream.close();
		} catch (IOException e) {
			Log.w(TAG, "update info file opening error: " + e.getMessage());
			return false;
		}
		
		// False is returned if the write fails, so the version counts as seen only after a
		// successful save.
		return shouldForce;
	}

}

/*
 * Sends the user's profile settings to the server's StoreUserProfiles function on a background
 * task and tells a listener, on the main thread, whether it worked. Both public entry points start
 * a StoreUserProfilesTask with a region download token. They differ only in where that token comes
 * from: the stored preference or a given TWRegio. storeUserProfiles builds a Key/Value array from
 * that token, three message preferences and the newsstand flag, posts it, and throws
 * TWApiException on any failure. The task keeps that exception for onPostExecute.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.ixtazo.twpublishing.api.model.TWRegio;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the user's profile on the server (StoreUserProfiles): the region (its download token)
 * and the message and newsstand settings. The result goes to the listener on the main thread.
 */
public class TWUserValidationHelper {
	private static final String TAG = "TWUserValidationHelper";

	// Parent context
	private final Context mContext;

	// To give result
	private onUserValidationHelperListener listener;

	public TWUserValidationHelper(Context context) {
		mContext = context;
	}

	public void setOnUserValidationHelperListener(onUserValidationHelperListener listener) {
		this.listener = listener;
	}

	public static abstract class onUserValidationHelperListener {

		public abstract void onCompleted();

		public abstract void onApiException(TWApiException exception);
	}

	/**
	 * Sends the stored region and settings.
	 */
	public void updateUserProfiles() {
		// The stored token may be null; the profile is then sent without a Regio entry.
		new StoreUserProfilesTask().execute(TWPreferencesHelper.getDownloadToken(mContext));
	}

	/**
	 * Sends the given region with the stored settings.
	 */
	public void updateUserProfileWithRegio(TWRegio regio) {
		// regio must not be null, or this throws on the caller's thread before any task starts.
		new StoreUserProfilesTask().execute(regio.getDownloadToken());
	}

	/**
	 * Each value is sent as text through String.valueOf, so a boolean true is sent as "true".
	 */
	private JSONObject profile(String key, Object value) throws JSONException {
		JSONObject profile = new JSONObject();
		profile.put("Key", key);
		profile.put("Value", String.valueOf(value));
		return profile;
	}

	private boolean storeUserProfiles(String regioDownloadToken) throws TWApiException {
		TWApiClient apiClient = new TWApiClient(mContext);
		try {
			JSONObject jsonPostObject = apiClient.getDefaultJsonPostObject();
			JSONArray profiles = new JSONArray();
			// Regio is added only for a non-null token, while the four permission entries are
			// always added, so the array holds four or five entries.
			if (regioDownloadToken != null) {
				profiles.put(profile("Regio", regioDownloadToken));
			}
			profiles.put(profile("AllowPublisherMessages", TWPreferencesHelper.getSettingsBooleanValue(mContext, TWPreferencesHelper.UserPrefs.UD_ALLOW_PUBLISHER_MESSAGES)));
			profiles.put(profile("AllowServiceMessages", TWPreferencesHelper.getSettingsBooleanValue(mContext, TWPreferencesHelper.UserPrefs.UD_ALLOW_SERVICE_MESSAGES)));
			profiles.put(profile("AllowMarketingMessages", TWPreferencesHelper.getSettingsBooleanValue(mContext, TWPreferencesHelper.UserPrefs.UD_ALLOW_MARKETING_MESSAGES)));
			profiles.put(profile("AllowNewsstand", TWUtils.isNewsstandEnabled(mContext)));
			jsonPostObject.put("UserProfiles", profiles);
			Log.d(TAG, "jsonPostObject " + jsonPostObject);

			JSONObject jsonResult = apiClient.execute(TWApiClient.getApiUrl(mContext), TWApiClient.Functions.STORE_USER_PROFILES, jsonPostObject);
			Log.d(TAG, "jsonResult " + jsonResult);
			// A null answer from execute is treated as a failed call.
			if (jsonResult == null) {
				throw new TWApiException("StoreUserProfiles failed");
			}
			String status = jsonResult.getString("Status");
			// "success" or "succes" in any letter case counts as success; anything else throws
			// with the server's StatusMessage and optional CustomStatusMessage.
			if (!(status.equalsIgnoreCase("success") || status.equalsIgnoreCase("succes"))) {
				String customMsg = jsonResult.has("CustomStatusMessage") ? jsonResult.getString("CustomStatusMessage") : null;
				throw new TWApiException(jsonResult.getString("StatusMessage"), customMsg);
			}
			// Only a success status reaches this line; every failure throws instead.
			return true;
		} catch (JSONException e) {
			throw new TWApiException(e.getMessage());
		}
	}

	private class StoreUserProfilesTask extends AsyncTask<String, Void, Boolean> {
		TWApiException mException;

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				return storeUserProfiles(params[0]);
			} catch (TWApiException e) {
				mException = e;
				// Returns false and keeps the exception, which onPostExecute passes on to the
				// listener.
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (listener == null) {
				return;
			}
			// Success needs both a true result and no kept exception; otherwise a generic
			// exception is used when none was kept.
			if (success != null && success && mException == null) {
				listener.onCompleted();
			} else {
				listener.onApiException(mException != null ? mException : new TWApiException("StoreUserProfiles failed"));
			}
		}
	}
}

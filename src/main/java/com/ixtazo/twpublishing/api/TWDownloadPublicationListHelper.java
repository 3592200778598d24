/*
 * Downloads a content package's publication list by running DownloadHelperParser on an AsyncTask,
 * then calls the listener on the main thread. onPublicationListDownloaded is called only when the
 * parser returns true and throws nothing. Any other outcome goes to onApiException.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.os.AsyncTask;

import com.ixtazo.twpublishing.api.parser.DownloadHelperParser;
import com.ixtazo.twpublishing.utils.TWUtils;

/**
 * Downloads only the publication list of a content package (GetContentPackagePublications) and
 * stores it, without authorising or downloading the edition. The result goes to the listener on
 * the main thread.
 */
public class TWDownloadPublicationListHelper {

	// Parent context
	private final Context mContext;

	// To give result
	private onPublicationListDownloadHelperListener listener;

	public TWDownloadPublicationListHelper(Context context) {
		mContext = context;
	}

	public void setOnPublicationListDownloadHelperListener(onPublicationListDownloadHelperListener listener) {
		this.listener = listener;
	}

	public static abstract class onPublicationListDownloadHelperListener {

		public abstract void onPublicationListDownloaded();

		public abstract void onApiException(TWApiException exception);
	}

	public void downloadPublicationListForContentPackage(int contentPackageId) {
		TWUtils.log(mContext, "contentPackageId " + contentPackageId, TWDownloadPublicationListHelper.class, "downloadPublicationListForContentPackage");
		// Each call starts a new task. The listener should be set before this call, because it is
		// read only when the task finishes.
		new DownloadPublicationListTask().execute(contentPackageId);
	}

	private class DownloadPublicationListTask extends AsyncTask<Integer, Void, Boolean> {
		/**
		 * Set on the background thread when the parser throws, and read in onPostExecute to choose
		 * the callback.
		 */
		TWApiException mException;

		@Override
		protected Boolean doInBackground(Integer... params) {
			try {
				DownloadHelperParser parser = new DownloadHelperParser(mContext);
				return parser.downloadPublicationListForContentPackage(params[0]);
			} catch (TWApiException e) {
				mException = e;
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// With no listener set at completion, the result is dropped without notice.
			if (listener == null) {
				return;
			}
			if (success != null && success && mException == null) {
				listener.onPublicationListDownloaded();
			} else {
				// A false result without a thrown exception is wrapped in a generic
				// TWApiException, so onApiException never receives null.
				listener.onApiException(mException != null ? mException : new TWApiException("publication list download failed"));
			}
		}
	}
}

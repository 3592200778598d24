/*
 * Confirms a download's status on the server through DownloadConfirmerParser on a background task
 * and reports the result to the listener. The id, status and status history are packed into an
 * Object array and unpacked by position, so the order in execute and in doInBackground must match.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.os.AsyncTask;

import com.ixtazo.twpublishing.api.model.DownloadPublicationStatusHistory;
import com.ixtazo.twpublishing.api.parser.DownloadConfirmerParser;

public class TWDownloadConfirmerHelper {
	private static final String TAG = "DownloadConfirmerHelper";

	public static final String PAYMENT_FREE = "Free";
	public static final String PAYMENT_SUBSCRIPTION = "Subscription";

	// Parent context
	private final Context mContext;

	// To give result
	private onDownloadConfirmerHelperListener listener;

	// Constructor
	public TWDownloadConfirmerHelper(Context mContext) {
		this.mContext = mContext;
	}

	// Set listener
	public void setOnDownloadConfirmerHelperListener(
			onDownloadConfirmerHelperListener listener) {
		this.listener = listener;
	}

	// Abstract class for listener
	public static abstract class onDownloadConfirmerHelperListener {

		public abstract void onConfirmDidSucceed();

		public abstract void onApiException(TWApiException exception);

	}

	// Download confirmer task
	public void confirmDownload(int downloadId, String downloadStatus,
			DownloadPublicationStatusHistory downloadPublicationStatusHistory) {
		// The listener must be set before this call, as the task's callback uses it without a
		// check.
		new ConfirmDownloadTask().execute(downloadId, downloadStatus,
				downloadPublicationStatusHistory);
	}

	// Async task that confirms the download on the server
	private class ConfirmDownloadTask extends
			AsyncTask<Object, Void, Boolean> {

		// Error message when an special exception occurs
		TWApiException mException;

		@Override
		protected Boolean doInBackground(Object... confirmDownloadInfo) {
			Boolean result;

			try {
				int downloadId = (int) confirmDownloadInfo[0];
				String downloadStatus = (String) confirmDownloadInfo[1];
				DownloadPublicationStatusHistory downloadPublicationStatusHistory = (DownloadPublicationStatusHistory) confirmDownloadInfo[2];

				DownloadConfirmerParser downloadConfirmerParser = new DownloadConfirmerParser(
						mContext);
				// The parser takes the status before the id, the reverse of the order in which
				// they are packed.
				result = downloadConfirmerParser
						.confirmDownload(downloadStatus, downloadId, downloadPublicationStatusHistory);

			} catch (TWApiException exception) {
				// Save exception
				mException = exception;
				// The result is left null on failure; onPostExecute tests mException first, so
				// this null is not unboxed.
				result = null;
			}

			return result;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			// A false result with no exception is reported to the listener as a null exception.
			if (mException != null || !result) {
				listener.onApiException(mException);
			} else {
				listener.onConfirmDidSucceed();
			}
			super.onPostExecute(result);
		}

	}

}

/*
 * Registers a store subscription purchase with the server on a background task and reports the
 * outcome to a listener on the main thread. Each public request starts a new
 * RequestSubscriptionTask, whose doInBackground calls the private requestSubscription with the
 * purchase token, product id and payment method. That method posts them with the GOOGLE
 * subscription type, checks the answer's status and stores the returned SubscriptionID through
 * TWLoginHelper. Any failure becomes a TWApiException that the task keeps and hands to the
 * listener in onPostExecute. The listener must be set before the task finishes, or the result is
 * dropped.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers a subscription bought in the store with the server (Request_Subscription) and stores
 * the subscription it returns as a GOOGLE subscription, which logs the user in.
 */
public class TWRequestSubscriptionHelper {
	private static final String TAG = "TWRequestSubscriptionHelper";

	/**
	 * Payment method sent for restores in place of the normal in-app subscription method; the
	 * request is otherwise the same.
	 */
	private static final String PAYMENT_INAPP_RESTORE_SUBSCRIPTION = "InAppRestoreSubscription";

	// Parent context
	private final Context mContext;

	// To give result
	private onRequestSubscriptionHelperListener listener;

	public TWRequestSubscriptionHelper(Context context) {
		mContext = context;
	}

	public void setOnRequestSubscriptionHelperListener(onRequestSubscriptionHelperListener listener) {
		this.listener = listener;
	}

	public static abstract class onRequestSubscriptionHelperListener {

		public abstract void onAuthorizeDidSucceed(boolean authorized);

		public abstract void onApiException(TWApiException exception);
	}

	/**
	 * @param paymentConfirmationReference the store's purchase token
	 * @param productId                    the store product of the subscription
	 */
	public void requestSubscription(String paymentConfirmationReference, String productId) {
		// The parameter order matters: doInBackground reads params 0, 1 and 2 as token, product id
		// and payment method.
		new RequestSubscriptionTask().execute(paymentConfirmationReference, productId, TWDownloadAuthorizerHelper.PAYMENT_INAPP_SUBSCRIPTION);
	}

	public void requestSubscriptionForRestore(String paymentConfirmationReference, String productId) {
		new RequestSubscriptionTask().execute(paymentConfirmationReference, productId, PAYMENT_INAPP_RESTORE_SUBSCRIPTION);
	}

	private boolean requestSubscription(String paymentConfirmationReference, String productId, String paymentMethod) throws TWApiException {
		TWApiClient apiClient = new TWApiClient(mContext);
		try {
			JSONObject jsonPostObject = apiClient.getDefaultJsonPostObject();
			jsonPostObject.put(TWApiClient.Fields.DOWNLOAD_PAYMENTMETHOD, paymentMethod);
			jsonPostObject.put(TWApiClient.Fields.DOWNLOAD_PAYMENTREFERENCE, productId);
			jsonPostObject.put(TWApiClient.Fields.DOWNLOAD_PAYMENTCONFIRMATION_REFERENCE, paymentConfirmationReference);
			jsonPostObject.put(TWApiClient.Fields.SUBSCRIPTION_TYPE, TWLoginHelper.SUBSCRIPTIONTYPE_GOOGLE);
			Log.d(TAG, "jsonPostObject " + jsonPostObject);

			JSONObject jsonResult = apiClient.execute(TWApiClient.getApiUrl(mContext), TWApiClient.Functions.REQUEST_SUBSCRIPTION, jsonPostObject);
			Log.d(TAG, "jsonResult " + jsonResult);
			// A null answer from execute counts as a failure, the same as a bad status.
			if (jsonResult == null) {
				throw new TWApiException("RequestSubscription failed");
			}
			String status = jsonResult.getString("Status");
			// Both "success" and "succes" are accepted in any letter case; any other status throws
			// with StatusMessage and, when present, CustomStatusMessage.
			if (!(status.equalsIgnoreCase("success") || status.equalsIgnoreCase("succes"))) {
				String customMsg = jsonResult.has("CustomStatusMessage") ? jsonResult.getString("CustomStatusMessage") : null;
				throw new TWApiException(jsonResult.getString("StatusMessage"), customMsg);
			}
			// A missing SubscriptionID makes getInt throw a JSONException, which the catch below
			// turns into a TWApiException. An id of 0 is still stored, but the method then returns
			// false, so the listener gets onAuthorizeDidSucceed(false).
			int subscriptionId = jsonResult.getInt("SubscriptionID");
			TWLoginHelper.storeInAppSubscriptionCredentials(mContext, subscriptionId, TWLoginHelper.SUBSCRIPTIONTYPE_GOOGLE);
			return subscriptionId != 0;
		} catch (JSONException e) {
			throw new TWApiException(e.getMessage());
		}
	}

	private class RequestSubscriptionTask extends AsyncTask<String, Void, Boolean> {
		TWApiException mException;

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				return requestSubscription(params[0], params[1], params[2]);
			} catch (TWApiException e) {
				mException = e;
				// A null result marks failure; onPostExecute then reports the kept exception.
				return null;
			}
		}

		@Override
		protected void onPostExecute(Boolean authorized) {
			// Without a listener the outcome is ignored, although the credentials may already have
			// been stored.
			if (listener == null) {
				return;
			}
			if (mException != null || authorized == null) {
				listener.onApiException(mException != null ? mException : new TWApiException("RequestSubscription failed"));
			} else {
				listener.onAuthorizeDidSucceed(authorized);
			}
		}
	}
}

package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.ixtazo.twpublishing.api.parser.DownloadRequestOrderParser;

/**
 * Asks the server for an order (Request_Order) before an in-app purchase or a restore. The
 * listener learns whether the order is already authorised (nothing left to pay) or not.
 */
public class TWRequestOrderHelper {
	private static final String TAG = "TWRequestOrderHelper";

	private static final String PAYMENT_INAPP_RESTORE_SUBSCRIPTION = "InAppRestoreSubscription";

	// Parent context
	private final Context mContext;

	// To give result
	private onRequestOrderHelperListener listener;

	public TWRequestOrderHelper(Context context) {
		mContext = context;
	}

	public void setOnRequestOrderHelperListener(onRequestOrderHelperListener listener) {
		this.listener = listener;
	}

	public static abstract class onRequestOrderHelperListener {

		public abstract void onAuthorizeDidSucceed(boolean authorized);

		public abstract void onApiException(TWApiException exception);
	}

	/**
	 * Order for one content package bought in the store; the product id goes as payment reference.
	 */
	public void requestOrderForInAppPurchase(int contentPackageId, String productId) {
		new RequestOrderTask().execute(contentPackageId, productId, TWDownloadAuthorizerHelper.PAYMENT_INAPP);
	}

	public void requestOrderForInAppPurchaseSubscription(int contentPackageId, String productId) {
		new RequestOrderTask().execute(contentPackageId, productId, TWDownloadAuthorizerHelper.PAYMENT_INAPP_SUBSCRIPTION);
	}

	/**
	 * Restore order: authorised when the server returns an order id.
	 */
	public void requestOrderForRestore() {
		new RequestOrderTask().execute(0, null, PAYMENT_INAPP_RESTORE_SUBSCRIPTION);
	}

	private class RequestOrderTask extends AsyncTask<Object, Void, Boolean> {
		TWApiException mException;

		@Override
		protected Boolean doInBackground(Object... params) {
			try {
				int contentPackageId = (Integer) params[0];
				String paymentReference = (String) params[1];
				String paymentMethod = (String) params[2];
				DownloadRequestOrderParser parser = new DownloadRequestOrderParser(mContext);
				return parser.requestOrderForInAppPurchase(contentPackageId, paymentReference, paymentMethod);
			} catch (TWApiException e) {
				mException = e;
				return null;
			}
		}

		@Override
		protected void onPostExecute(Boolean authorized) {
			Log.d(TAG, "order authorized " + authorized);
			if (listener == null) {
				return;
			}
			if (mException != null || authorized == null) {
				listener.onApiException(mException != null ? mException : new TWApiException("RequestOrder failed"));
			} else {
				listener.onAuthorizeDidSucceed(authorized);
			}
		}
	}
}

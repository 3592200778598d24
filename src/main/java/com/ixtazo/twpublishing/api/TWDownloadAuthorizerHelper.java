/*
 * Asks the server, through DownloadAuthorizerParser on a background task, whether a content
 * package may be downloaded, and reports success or an API error to the listener. The plain call
 * may switch the payment method to Free when the package's stored price is zero. The in-app
 * purchase call first logs a purchase event to Firebase and then sends the payment references
 * along. Both calls share one task, which picks the parser method from the payment method.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.os.AsyncTask;

import com.ixtazo.twpublishing.analytics.FirebaseManager;
import com.ixtazo.twpublishing.api.parser.DownloadAuthorizerParser;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import java.text.SimpleDateFormat;

public class TWDownloadAuthorizerHelper {
	private static final String TAG = "DownloadAuthorizerHelper";

	public static final String PAYMENT_FREE = "Free";
	public static final String PAYMENT_INAPP = "InApp";
	public static final String PAYMENT_SUBSCRIPTION = "Subscription";
	public static final String PAYMENT_INAPP_SUBSCRIPTION = "InAppSubscription";

	// Parent context
	private final Context mContext;

	// To give result
	private onDownloadAuthorizerHelperListener listener;

	// Constructor
	public TWDownloadAuthorizerHelper(Context mContext) {
		this.mContext = mContext;
	}

	// Set listener
	public void setOnDownloadAuthorizerHelperListener(
			onDownloadAuthorizerHelperListener listener) {
		this.listener = listener;
	}

	// Abstract class for listener
	public static abstract class onDownloadAuthorizerHelperListener {

		public abstract void onAuthorizeDidSucceed();

		public abstract void onApiException(TWApiException exception);

	}

	// Download authorization task
	public void isDownloadAuthorizedWithContentPackageID(int contentPackageID,
			String paymentMethod) {

			// The package is looked up locally to read its price; a price string such as "0" or
			// "0.00" parses to zero and forces PAYMENT_FREE, whatever method was passed in.
			ContentPackage contentPackage = ContentPackageHelper.contentPackageForContentPackageId(contentPackageID, mContext);
			//Free if 0
			try {
				if (contentPackage.getContentPackagePrice() != null && Float.valueOf(contentPackage.getContentPackagePrice()) == 0) {
					paymentMethod = PAYMENT_FREE;
				}
			} catch (NumberFormatException e){
				e.printStackTrace();
			}

		// Execute Async task
		new CheckRequestDownloadTask().execute(contentPackageID, paymentMethod);


	}
	public void isDownloadAuthorizedForInAppPurchaseWithContentPackageID(int contentPackageID,
																 String paymentReference, String paymentConfirmationReference) {

		//Log infoprmation about in app purchase Download
		ContentPackage contentPackage = ContentPackageHelper.contentPackageForContentPackageId(contentPackageID, mContext);
		// Formats the publication date as weekday, day, month name and year in the device's
		// default locale for the logged event.
		SimpleDateFormat formatter = new SimpleDateFormat("EEEE dd MMMM yyyy");
		String date = formatter.format(contentPackage.getContentPackagePublicationDate());
		String regio = TWPreferencesHelper.getRegioName(mContext);
		FirebaseManager.getInstance().logAchat("Achat à l'acte", date, regio);

		// Execute Async task
		new CheckRequestDownloadTask().execute(contentPackageID, PAYMENT_INAPP, paymentReference, paymentConfirmationReference);


	}
	// Async task that asks the server to authorize the download
	private class CheckRequestDownloadTask extends
			AsyncTask<Object, Void, Boolean> {

		// Error message when an special exception occurs
		TWApiException mException;

		@Override
		protected Boolean doInBackground(Object... contentPackageInfo) {
			Boolean result;

			try {
				int contentPackageID = (int) contentPackageInfo[0];
				String paymentMethod = (String) contentPackageInfo[1];
				String paymentReference = null;
				String paymentConfirmationReference = null;
				// Arguments arrive in the order id, method, and then optionally the payment
				// reference and confirmation reference; with only two values both references stay
				// null.
				if (contentPackageInfo.length > 2) {
					paymentReference = (String) contentPackageInfo[2];
					paymentConfirmationReference = (String) contentPackageInfo[3];
				}

				DownloadAuthorizerParser downloadAuthorizerParser = new DownloadAuthorizerParser(
						mContext);

				// Only the exact InApp method goes to the in-app purchase call; Free, Subscription
				// and any other value go to the plain authorize call.
				if (paymentMethod.equals(TWDownloadAuthorizerHelper.PAYMENT_INAPP)) {
					result = downloadAuthorizerParser.authorizeForInAppPurchase(contentPackageID, paymentMethod,
							paymentReference, paymentConfirmationReference);
				}
				else {
					result = downloadAuthorizerParser.authorize(contentPackageID, paymentMethod);
				}
			} catch (TWApiException exception) {
				// Save exception
				mException = exception;
				// Only TWApiException is caught; the null result is not unboxed because
				// onPostExecute checks mException first.
				result = null;
			}

			return result;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			// A false result without an exception reaches the listener as a null exception.
			if (mException != null || !result) {
				listener.onApiException(mException);
			} else {
				listener.onAuthorizeDidSucceed();
			}
			super.onPostExecute(result);
		}

	}

}

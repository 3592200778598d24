/*
 * Shows a login and paywall dialog in which a reader can sign in with credentials or a media ID,
 * submit a subscription banner form from an embedded web page, or buy a single issue or a
 * subscription through Google Play in-app billing. The web banner is loaded in onActivityCreated,
 * after which setupInAppBilling starts the IabHelper; when setup finishes, a day-purchase or
 * subscription layout is inserted and already-owned single issues are consumed. A purchase runs
 * from a button click through a server order check, the Play purchase flow, the purchase and
 * consume callbacks, and finally a download or subscription request to the server. Results go back
 * to the host through OnLoginDialogListener, and setWaitScreen covers the dialog while any
 * asynchronous step is pending.
 */
package com.ixtazo.twpublishing.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.analytics.FirebaseManager;
import com.ixtazo.twpublishing.api.RecurrentAndroidQuery;
import com.ixtazo.twpublishing.api.RedirectorManager;
import com.ixtazo.twpublishing.api.TWApiClient;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWDownloadAuthorizerHelper;
import com.ixtazo.twpublishing.api.TWLoginHelper;
import com.ixtazo.twpublishing.api.TWRequestOrderHelper;
import com.ixtazo.twpublishing.api.TWRequestSubscriptionHelper;
import com.ixtazo.twpublishing.api.model.TWChannelProduct;
import com.ixtazo.twpublishing.billing.DeveloperPayload;
import com.ixtazo.twpublishing.billing.IabHelper;
import com.ixtazo.twpublishing.billing.IabResult;
import com.ixtazo.twpublishing.billing.Inventory;
import com.ixtazo.twpublishing.billing.Purchase;
import com.ixtazo.twpublishing.billing.Security;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;
import com.ixtazo.twpublishing.view.TWToast;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class TWLoginDialogFragment extends DialogFragment {

	private static final String TAG = "TWLoginDialogFragment";
	/**
	 * Request code handed to every launchPurchaseFlow call here, so that onActivityResult can pass
	 * the matching result on to mHelper.handleActivityResult.
	 */
	static final int RC_REQUEST = 10001;

	/**
	 * Created only in setupInAppBilling when in-app billing is available, and disposed and cleared
	 * in onDestroy.
	 */
	private IabHelper mHelper;
	/**
	 * Holds the last channel product whose reference matched one of the period keywords in
	 * updateGooglePlaySubscriptionView; its reference is the SKU that monthSubscriptionClick
	 * orders.
	 */
	private TWChannelProduct productMonth;

	/**
	 * Callbacks to the host: onLoginSuccess follows a credential login or an authorized
	 * subscription, onInAppPurchaseSuccess follows an authorized single-issue download, and
	 * onPayWallClosed follows a cancel or the end of the banner form submission.
	 */
	public static abstract class OnLoginDialogListener {
		public abstract void onLoginSuccess();

		public abstract void onInAppPurchaseSuccess();

		public abstract void onApiException(TWApiException te);

		public abstract void onPayWallClosed();
	}

	private OnLoginDialogListener listener;

	private EditText txtEmail;
	private EditText txtPassword;
	private Button btnConfirm;

	private EditText txtMediaIdEmail;
	private EditText txtMediaIdPassword;
	private Button btnMediaIdConfirm;

	private WebView mWebview;
	private LinearLayout mMediaIdLayout;
	private ScrollView mScrollviewWall;
	private Button mBtnBack;
	private TextView txtPaywallTitle;

	private RelativeLayout waitingLayout;
	private RelativeLayout billingLayout;

	/**
	 * Container that receives the billing layout, which is inflated only once in-app billing setup
	 * has finished.
	 */
	private ViewGroup mContainerView;

	public void setOnLoginDialogListener(OnLoginDialogListener l) {
		listener = l;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The child views looked up below must exist in this layout; several of them are later
		// reached through fields from callbacks that run after onCreateView has returned.
		final View root = inflater.inflate(
				R.layout.login_dialog_layout, container);

		mContainerView = (ViewGroup) root.findViewById(R.id.containerLayout);
		mScrollviewWall = (ScrollView) root.findViewById(R.id.scrollviewWall);
		mWebview = (WebView) root.findViewById(R.id.aboBannerWebview);
		mMediaIdLayout = (LinearLayout) root.findViewById(R.id.layoutMediaId);
		mBtnBack = (Button) root.findViewById(R.id.btnBack);
		txtPaywallTitle = (TextView) root.findViewById(R.id.txtPaywallTitle);

		WebSettings webSettings = mWebview.getSettings();
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		// Routes navigation inside the banner page by URL substring: a banner URL hides the login
		// inputs and shows the wait screen, an external URL opens a separate web activity, and a
		// URL containing "email" sends the banner form's values to the server.
		mWebview.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				Log.e(TAG, "SUBSCRIPTION PAGE FINISHED");
				// After loading, the web view is set to wrap its content so it takes the height of
				// the loaded banner; the wait screen that shouldOverrideUrlLoading may have raised
				// is cleared here.
				mWebview.setLayoutParams(new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				mWebview.setVisibility(View.GONE);
				mWebview.setVisibility(View.VISIBLE);

				setWaitScreen(false);
			}
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {

				super.onReceivedError(view, errorCode, description, failingUrl);
				Log.e(TAG, "Error in webview: " + description);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.e(TAG, "SUBSCRIPTION PAGE STARTED " + url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.e(TAG, "START URL " + url);
				// Returning false lets the WebView load the URL itself; only the external-URL
				// branch returns true, because that page is opened in TWWebviewActivity instead.
				boolean returnValue = false;
				if (url.contains("twipeabobannerurl")) {
					setWaitScreen(true);
					LinearLayout linLayout = (LinearLayout) root
							.findViewById(R.id.LoginInputLayout);
					linLayout.setVisibility(View.GONE);
					TextView txtSubscription = (TextView) root
							.findViewById(R.id.txtSubscriptionInfo);
					txtSubscription.setVisibility(View.GONE);
				} else if (url.contains("twipeexternalurl")) {
					Intent intent = new Intent(getActivity(),
							TWWebviewActivity.class);
					intent.putExtra(TWWebviewActivity.WEB_URL, url);
					startActivity(intent);
					returnValue = true;
				} else if (url.contains("email")) {
					sendAboBannerFormWithUrl(url);
				}
				return returnValue;
			}

		});

		// A tap outside the dialog cancels it, and cancelling reaches onCancel, which reports
		// onPayWallClosed to the listener.
		getDialog().setCanceledOnTouchOutside(true);

		txtEmail = (EditText) root.findViewById(R.id.txtEmail);
		txtPassword = (EditText) root.findViewById(R.id.txtPassword);

		txtPassword
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// Only the Go action submits; returning false keeps the editor's default
						// handling of the action as well.
						if (actionId == EditorInfo.IME_ACTION_GO) {
							onAuthenticateClick();
						}
						return false;
					}
				});

		btnConfirm = (Button) root.findViewById(R.id.btnConfirm);
		// The button toggles: a logged-in user is logged out and the labels are reset by
		// updateViewForUser, and otherwise the form is validated and submitted.
		btnConfirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideKeybord(v);
				btnConfirm.requestFocus();
				if (TWLoginHelper.isLoggedIn(getActivity())) {
					TWLoginHelper.logoutUser(getActivity());
					(new TWToast(getActivity(), R.string.logged_out)).show();
					updateViewForUser();
				} else {
					onAuthenticateClick();
				}
			}
		});

		TextView txtForgetPassword = (TextView) root
				.findViewById(R.id.txtForgetPassword);
		// The link is hidden when the feature is off, but it still gets its underline and click
		// handler below.
		if (!TWAppManager.forgetPasswordAvailable(getActivity())) {
			txtForgetPassword.setVisibility(View.GONE);
		}
		SpannableString content = new SpannableString(txtForgetPassword
				.getText().toString());
		// The underline covers the whole label, from index 0 to its length.
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		txtForgetPassword.setText(content);
		txtForgetPassword.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String passwordUrl = RedirectorManager
						.getRedirectorUrlForRedirectorType(
								RedirectorManager.RedirectorType.PASSWORD_FORGOTTEN, null,
								getActivity());
				// A non-empty redirector URL is opened in the app's own web activity; a null or
				// empty one falls back to the in-app forget-password dialog, which needs a live
				// activity for its fragment manager.
				if (passwordUrl != null && passwordUrl.length() > 0) {
					Intent intent = new Intent(getActivity(),
							TWWebviewActivity.class);
					intent.putExtra(TWWebviewActivity.WEB_URL, passwordUrl);
					startActivity(intent);
				} else {
					if (getActivity() != null) {
						FragmentTransaction ft = getActivity()
								.getSupportFragmentManager().beginTransaction();
						DialogFragment df = new TWForgetPasswordDialogFragment();
						df.show(ft, "forgetpassword");
					} else {
						Log.e(TAG, "no activity");
					}
				}

			}
		});

		waitingLayout = (RelativeLayout) root.findViewById(R.id.layoutWaiting);

		billingLayout = (RelativeLayout) root.findViewById(R.id.billingLayout);

		if (!TWAppManager.getSubscriptionAvailable(getActivity())) {
			root.findViewById(R.id.subscriptionLoginLayout).setVisibility(
					View.GONE);
		}

		// This text is shown at first only when billing is available; setupInAppBilling hides it
		// again once billing setup starts.
		if (TWAppManager.isInAppBillingAvailable(getActivity())) {
			TextView txtSubscriptionInfo = (TextView) root
					.findViewById(R.id.txtSubscriptionInfo);
			txtSubscriptionInfo.setVisibility(View.VISIBLE);
		} else {
			TextView txtSubscriptionInfo = (TextView) root
					.findViewById(R.id.txtSubscriptionInfo);
			txtSubscriptionInfo.setVisibility(View.GONE);
		}

		setupMediaIdLayout(root);

		return root;
	}

	/**
	 * Wires the optional media-ID login panel: its entry section is shown only when the user has a
	 * media ID, and the media-ID and back buttons swap between the paywall scroll view and the
	 * media-ID form, together with the title.
	 */
	private void setupMediaIdLayout(final View root) {

		boolean hasMediaId = TWLoginHelper.hasMediaId(getActivity());

		RelativeLayout mediaIdLayout = (RelativeLayout) root
				.findViewById(R.id.layout_optional_media_id);
		mediaIdLayout.setVisibility(hasMediaId ? View.VISIBLE : View.GONE);

		Button btnMediaId = (Button) root.findViewById(R.id.btnMediaId);
		btnMediaId.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mScrollviewWall.setVisibility(View.GONE);
				mMediaIdLayout.setVisibility(View.VISIBLE);
				mBtnBack.setVisibility(View.VISIBLE);
				txtPaywallTitle.setVisibility(View.GONE);
			}
		});

		mBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mScrollviewWall.setVisibility(View.VISIBLE);
				mMediaIdLayout.setVisibility(View.GONE);
				mBtnBack.setVisibility(View.GONE);
				txtPaywallTitle.setVisibility(View.VISIBLE);
			}
		});

		txtMediaIdEmail = (EditText) root.findViewById(R.id.txtMediaIdEmail);
		txtMediaIdPassword = (EditText) root
				.findViewById(R.id.txtMediaIdPassword);
		btnMediaIdConfirm = (Button) root.findViewById(R.id.btnMediaIdConfirm);
		txtMediaIdPassword
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_GO) {
							onAuthenticateMediaIdSubscription();
						}
						return false;
					}
				});

		TextView txtForgetPassword = (TextView) root
				.findViewById(R.id.txtMediaIdForgetPassword);
		// The null check lets the layout leave out the media-ID forget-password link.
		if (txtForgetPassword != null) {
			if (!TWAppManager.forgetPasswordAvailable(getActivity())) {
				txtForgetPassword.setVisibility(View.GONE);
			}

			SpannableString content = new SpannableString(txtForgetPassword
					.getText().toString());
			content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
			txtForgetPassword.setText(content);
			txtForgetPassword.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String passwordUrl = RedirectorManager
							.getRedirectorUrlForRedirectorType(
									RedirectorManager.RedirectorType.PASSWORD_FORGOTTEN_MEDIAID,
									null, getActivity());

					// The media-ID reset page opens in an external viewer through ACTION_VIEW; an
					// empty or null URL makes the click do nothing.
					if (passwordUrl != null && passwordUrl.length() > 0) {
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(passwordUrl));
						startActivity(i);
					}
				}
			});
		}

		btnMediaIdConfirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideKeybord(v);
				btnMediaIdConfirm.requestFocus();
				onAuthenticateMediaIdSubscription();
			}
		});

	}
	
	/**
	 * Hides the soft keyboard for the window that holds the given view; it needs the fragment to
	 * be attached, because it asks the activity for the input method service.
	 */
	private void hideKeybord(View view){
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Reads email, voornaam and naam from the banner form URL, builds an UpdateUser request as
	 * path segments and sends it asynchronously. Nothing is sent unless email is present and
	 * non-empty. Every outcome (success, JSON error, query failure or an exception while sending)
	 * ends by reporting onPayWallClosed and dismissing the dialog.
	 */
	private void sendAboBannerFormWithUrl(String url) {
		Log.d(TAG, "sendAboBannerFormWithUrl" + " " + url);
		Uri uri = Uri.parse(url);
		String email = uri.getQueryParameter("email");
		Log.e(TAG, "email " + email);
		if (email != null && email.length() != 0) {
			// Any "+" left in a decoded value is turned into a space before re-encoding, so
			// "Jan+Piet" becomes "Jan Piet" and then "Jan%20Piet".
			String voornaam = encodePathSegment(uri.getQueryParameter(
					"voornaam").replace("+", " "));
			String naam = encodePathSegment(uri.getQueryParameter("naam")
					.replace("+", " "));
			// User and session IDs come from saved preferences and are written into the URL path
			// ahead of the encoded form values.
			int userId = TWPreferencesHelper.getIntvalue(getActivity(),
					"UD_USER_ID");
			int sessionId = TWPreferencesHelper.getIntvalue(getActivity(),
					"UD_SESSION_ID");

			String updateUserString = TWApiClient.getApiUrl(getActivity())
					+ "Session/SessionService.svc/json/UpdateUser/" + userId
					+ "/" + sessionId + "/" + encodePathSegment(email) + "/"
					+ voornaam + "/"
					+ naam + "/30";
			Log.d(TAG, "updateUserString" + " " + updateUserString);
			try {

				RecurrentAndroidQuery.RecurrentQueryListener<JSONObject> queryListener = new RecurrentAndroidQuery.RecurrentQueryListener<JSONObject>() {
					@Override
					public void onQuerySuccess(JSONObject json) {

						try {
							String value = json.getString("ReturnCode");
							// The ReturnCode is compared without regard to case, so "OK" and "ok"
							// both store the returned Credits as the number of free downloads.
							if (value.equalsIgnoreCase("ok")) {
								int credits = json.getInt("Credits");
								TWPreferencesHelper.saveIntValue(
										getActivity(),
										credits,
										"UD_NUMBER_FREE_DOWNLOADS");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						listener.onPayWallClosed();
						dismiss();
					}

					@Override
					public void onQueryFailure() {
						listener.onPayWallClosed();
						dismiss();
					}
				};
				TWApiClient client = new TWApiClient(getActivity());
				client.executeAsync(updateUserString, JSONObject.class,
						queryListener);
			} catch (Exception e) {
				listener.onPayWallClosed();
				dismiss();
			}

		}
	}

	/**
	 * Percent-encodes a value for use as one URL path segment. Uri.encode leaves dots alone, so a
	 * value of exactly "." or ".." would act as a relative path step; those are rewritten, "." to
	 * "%2E" and ".." to "%2E%2E". Any other value, such as "a.b", is returned as Uri.encode made
	 * it.
	 */
	private static String encodePathSegment(String value) {
		String encoded = Uri.encode(value);
		if (encoded.equals(".") || encoded.equals("..")) {
			encoded = encoded.replace(".", "%2E");
		}
		return encoded;
	}

	/**
	 * Fills the subscription price label from the channel products whose reference contains a
	 * period keyword. When several match, each one overwrites the label and productMonth, so the
	 * last match in list order wins.
	 */
	private void updateGooglePlaySubscriptionView(final ViewGroup v) {
		final TextView txtBillingMonth = (TextView) v
				.findViewById(R.id.txtBillingMonth);

		ArrayList<TWChannelProduct> channelProducts = TWUtils
				.getChannelProducts(getActivity());
		if (channelProducts != null) {
			for (TWChannelProduct product : channelProducts) {
				if (product.getChannelProductReference().contains("month")
						|| product.getChannelProductReference().contains("week")
						|| product.getChannelProductReference().contains(
								"subscription")
						|| product.getChannelProductReference().contains(
								"monat")
						|| product.getChannelProductReference().contains("year")) {
					// The product price string is taken as cents, so "499" gives 4.99 and is shown
					// as "4.99" with the configured currency symbol; %.2f uses the default locale,
					// so the decimal separator can be a comma.
					float price = Float.parseFloat(product
							.getChannelProductPrice()) / 100f;

					String formattedPrice;

					if (TWAppManager.hasEuroSignBeforePrice(getActivity())) {
						// Html.fromHtml turns any markup or entity in the configured currency
						// symbol into plain characters before the text is set.
						formattedPrice = Html.fromHtml(
								TWAppManager.getBeforeCurrencySymbol(
										getActivity())
										+ String.format("%.2f", price))
								.toString();
					} else {
						formattedPrice = Html.fromHtml(
								String.format("%.2f", price)
										+ TWAppManager
												.getAfterCurrencySymbol(getActivity()))
								.toString();
					}

					txtBillingMonth.setText(formattedPrice
							+ " "
							+ getResources().getString(
									R.string.paywall_subscription_price_appendix));

					productMonth = product;
				}
			}
		}

		Button btnMonth = (Button) v.findViewById(R.id.btnBillingMonth);
		btnMonth.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				monthSubscriptionClick();
			}
		});
	}

	private ContentPackage mContentPackage;

	/**
	 * Scrolls the paywall to the bottom about 400 ms later: a background thread sleeps, then posts
	 * the scroll to the Handler. The Handler is bound to the looper of the thread that creates it,
	 * so this must be called from the UI thread.
	 */
	private void sendScroll() {
		final Handler handler;
		handler = new Handler();
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(400);
				} catch (InterruptedException e) {
				}
				handler.post(new Runnable() {
					public void run() {
						mScrollviewWall.fullScroll(View.FOCUS_DOWN);
					}
				});
			}
		}).start();
	}

	@Override
	public void onStart() {
		super.onStart();
		AnalyticsUtils.getInstance(getActivity().getApplicationContext())
				.trackPageView("LoginDialog");
	}

	@Override
	public void onActivityCreated(Bundle arg0) {
		super.onActivityCreated(arg0);

		// updateViewForUser runs here rather than in onCreate because it needs the views from
		// onCreateView and an attached activity.
		updateViewForUser();

		String subscriptionAboBannerUrl = RedirectorManager
				.getRedirectorUrlForRedirectorType(
						RedirectorManager.RedirectorType.ABOBANNER, null, getActivity());
		// A null redirector URL leaves the banner web view empty.
		if (subscriptionAboBannerUrl != null) {
			mWebview.loadUrl(subscriptionAboBannerUrl);
		}

		if (getArguments() != null) {

			// The ID is stored as a long in the arguments and narrowed to int for the lookup.
			int contentPackageId = (int) getArguments()
					.getLong("contentPackageId");
			mContentPackage = ContentPackageHelper
					.contentPackageForContentPackageId(contentPackageId,
							getActivity());
		}

		// Billing setup comes last because, once setup finishes, its callback builds the purchase
		// views from mContentPackage, which must already be loaded.
		setupInAppBilling();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// No-title Holo light dialog; the activity's soft keyboard is kept hidden when the dialog
		// opens.
		setStyle(DialogFragment.STYLE_NO_TITLE,
				android.R.style.Theme_Holo_Light_Dialog);
		getActivity()
				.getWindow()
				.setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		FirebaseManager.getInstance().logStaticScreen("Paywall");

	}

	/**
	 * Stays false until billing setup reports success; a purchase button tapped earlier or after a
	 * failed setup only shows the "billing not supported" toast.
	 */
	private boolean mBillingSupported;

	/**
	 * Starts IabHelper setup asynchronously while the wait screen is shown. When setup finishes,
	 * the purchase layout is inserted whether setup worked or not; on success the inventory is
	 * then queried, and on failure billing is marked unsupported and the wait screen is cleared.
	 */
	private void setupInAppBilling() {
		if (TWAppManager.isInAppBillingAvailable(getActivity())) {
			billingLayout.setVisibility(View.GONE);
			TextView txtSubscriptionInfo = (TextView) getView().findViewById(
					R.id.txtSubscriptionInfo);
			txtSubscriptionInfo.setVisibility(View.GONE);
			setWaitScreen(true);
			// Create the helper, passing it our context and the public key to
			// verify signatures with
			mHelper = new IabHelper(getActivity(),
					TWAppManager.getBillingPublicKey(getActivity()));

			mHelper.enableDebugLogging(true);

			// Start setup. This is asynchronous and the specified listener
			// will be called once setup completes.
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					Log.d(TAG, "Setup finished.");

					if (TWAppManager
							.isInAppSubscriptionAvailable(getActivity())) {
						showGooglePlayViewWithSubscription();
					} else {
						showGooglePlayView();
					}

					if (!result.isSuccess()) {
						complain("Problem setting up in-app billing: " + result);
						mBillingSupported = false;
						setWaitScreen(false);
						return;
					}
					mBillingSupported = true;

					checkItemsAlreadyOnwed();
				}
			});
		} else {
			// show nothing
			TextView txtSubscriptionInfo = (TextView) getView().findViewById(
					R.id.txtSubscriptionInfo);
			txtSubscriptionInfo.setVisibility(View.GONE);

			billingLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Asks Play for owned items; an IllegalStateException from queryInventoryAsync is logged and
	 * the wait screen is cleared, so the dialog stays usable.
	 */
	private void checkItemsAlreadyOnwed() {
		Log.d(TAG, "Setup successful. Querying inventory.");
		setWaitScreen(true);
		try {
			mHelper.queryInventoryAsync(mGotInventoryListener);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			setWaitScreen(false);
		}
	}

	/**
	 * Inserts the subscription layout just before the container's last child and fills both its
	 * subscription price and its single-issue price.
	 */
	private void showGooglePlayViewWithSubscription() {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		ViewGroup newView = (ViewGroup) inflater.inflate(
				R.layout.login_inapp_subscription_layout, mContainerView, false);
		// childCount - 1 puts the new view before the last existing child; with an empty container
		// the index is -1, which appends.
		mContainerView.addView(newView, mContainerView.getChildCount() - 1);
		updateGooglePlaySubscriptionView(newView);
		updateDailyPurchaseView(newView);
	}

	private void showGooglePlayView() {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		ViewGroup newView = (ViewGroup) inflater.inflate(
				R.layout.login_inapp_day_layout, mContainerView, false);
		mContainerView.addView(newView, mContainerView.getChildCount() - 1);
		updateDailyPurchaseView(newView);
	}

	/**
	 * Same validation as onAuthenticateClick, except that the credentials go to the "MEDIAID"
	 * provider and no push registration follows. An empty email, or an invalid one when the app
	 * requires email validation, marks the email field; an empty password marks the password
	 * field; otherwise the login runs asynchronously.
	 */
	public void onAuthenticateMediaIdSubscription() {
		if (txtMediaIdEmail.getText().length() == 0
				|| (TWAppManager.isSubscriptionValidateEmail(getActivity())
				&& !isValidEmail(txtMediaIdEmail.getText()))) {
			txtMediaIdEmail.setError(getActivity().getString(
					R.string.login_email_validation_error));
		} else if (txtMediaIdPassword.getText().length() == 0) {
			txtMediaIdPassword.setError(getActivity().getString(
					R.string.login_password_validation_error));
		} else {
			setWaitScreen(true);

			TWLoginHelper loginManager = new TWLoginHelper(getActivity());
			loginManager
					.setOnSubscriptionsHelperListener(new TWLoginHelper.onSubscriptionsHelperListener() {
						@Override
						public void onLoginResult() {
							// Callbacks may arrive after the fragment has been detached, so the UI
							// is touched only while getActivity() is non-null.
							if (getActivity() != null) {
								setWaitScreen(false);
								(new TWToast(getActivity(), R.string.login_ok))
										.show();
								if (listener != null)
									listener.onLoginSuccess();
							}
						}

						@Override
						public void onApiException(TWApiException te) {
							if (getActivity() != null) {
								setWaitScreen(false);
								String message = TWUtils
										.getErrorMessageForException(te,
												getActivity());
								// Falls back to a generic "login failed" text when no specific
								// message is known for the exception.
								if (message == null) {
									message = getResources().getString(
											R.string.login_failed);
								}

								(new TWToast(getActivity(), message)).show();
							}
						}
					});

			loginManager.authenticate(txtMediaIdEmail.getText().toString(),
					txtMediaIdPassword.getText().toString(),
					"MEDIAID", true);
		}
	}

	/**
	 * Sets the single-issue price label and button for mContentPackage. Unlike the subscription
	 * price, this price string is used as-is, so "2.5" is shown as "2.50"; a null price leaves the
	 * label unchanged.
	 */
	private void updateDailyPurchaseView(View v) {
		// handle button

		if (mContentPackage.getContentPackagePrice() != null) {
			float price = Float.parseFloat(mContentPackage
					.getContentPackagePrice());

			TextView txtBillingDay = (TextView) v
					.findViewById(R.id.txtBillingDay);

			String formattedPrice;

			if (TWAppManager.hasEuroSignBeforePrice(getActivity())) {
				formattedPrice = Html.fromHtml(
						TWAppManager.getBeforeCurrencySymbol(getActivity())
								+ String.format("%.2f", price)).toString();
			} else {
				formattedPrice = Html.fromHtml(
						String.format("%.2f", price)
								+ TWAppManager
										.getAfterCurrencySymbol(getActivity()))
						.toString();
			}

			txtBillingDay.setText(formattedPrice
					+ " "
					+ getResources().getString(
							R.string.paywall_daily_price_appendix));
		}

		Button btnDay = (Button) v.findViewById(R.id.button1);

		// Formats other than "Daily" and "Weekend" keep the button text from the layout.
		if (mContentPackage.getContentPackageFormat().equals("Daily")) {
			btnDay.setText(getString(R.string.inapp_day));
		} else if (mContentPackage.getContentPackageFormat().equals("Weekend")) {
			btnDay.setText(getString(R.string.inapp_day_weekend));
		}

		btnDay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				daySubscriptionClick();

			}
		});
	}

	/**
	 * A logged-in user sees the button as logout and the email field is hidden; otherwise the
	 * button confirms and the email field is shown.
	 */
	private void updateViewForUser() {
		boolean validUser = TWLoginHelper.isLoggedIn(getActivity());

		if (validUser) {
			btnConfirm.setText(getActivity().getString(
					R.string.subscription_logout));
			txtEmail.setVisibility(View.GONE);
		} else {
			btnConfirm.setText(getActivity().getString(
					R.string.subscription_confirm));
			txtEmail.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Null gives false; otherwise the whole sequence must match Android's EMAIL_ADDRESS pattern,
	 * not just part of it.
	 */
	public final static boolean isValidEmail(CharSequence target) {
		if (target == null) {
			return false;
		}
		return Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}

	/**
	 * Validates the main login form and authenticates with the app's primary provider; on success
	 * it also registers the device for push notifications before telling the listener.
	 */
	public void onAuthenticateClick() {
		if (txtEmail.getText().length() == 0
				|| (TWAppManager.isSubscriptionValidateEmail(getActivity())
						&& !isValidEmail(txtEmail.getText()))) {
			txtEmail.setError(getActivity().getString(
					R.string.login_email_validation_error));
		} else if (txtPassword.getText().length() == 0) {
			txtPassword.setError(getActivity().getString(
					R.string.login_password_validation_error));
		} else {
			setWaitScreen(true);

			TWLoginHelper loginManager = new TWLoginHelper(getActivity());
			loginManager
					.setOnSubscriptionsHelperListener(new TWLoginHelper.onSubscriptionsHelperListener() {
						@Override
						public void onLoginResult() {
							if (getActivity() != null) {
								setWaitScreen(false);
								(new TWToast(getActivity(), R.string.login_ok))
										.show();
								TWUtils.registerForPushNotifications(getActivity());
								if (listener != null)
									listener.onLoginSuccess();
							}
						}

						@Override
						public void onApiException(TWApiException te) {
							if (getActivity() != null) {
								setWaitScreen(false);
								String message = TWUtils
										.getErrorMessageForException(te,
												getActivity());
								if (message == null) {
									message = getResources().getString(
											R.string.login_failed);
								}

								(new TWToast(getActivity(), message)).show();
							}
						}
					});

			String primaryAuthenticationProvider = TWLoginHelper
					.getPrimaryAuthenticationProvider(getActivity());
			loginManager.authenticate(txtEmail.getText().toString(),
					txtPassword.getText().toString(),
					primaryAuthenticationProvider, true);
		}
	}

	/**
	 * Starts buying a single issue: with no network a toast is shown; if billing is supported the
	 * wait screen goes up and requestOrder asks the server first; otherwise a "not supported"
	 * toast is shown.
	 */
	public void daySubscriptionClick() {
		if (getActivity() != null) {
			if (!TWUtils.haveNetworkConnection(getActivity())) {
				(new TWToast(getActivity(), R.string.no_internet)).show();
			} else {
				if (mBillingSupported) {
					setWaitScreen(true);
					requestOrder();
				} else {
					(new TWToast(getActivity(),
							R.string.google_play_billing_not_supported)).show();
				}
			}
		}
	}

	/**
	 * Same checks as daySubscriptionClick, then orders the subscription SKU taken from
	 * productMonth, which updateGooglePlaySubscriptionView sets.
	 */
	public void monthSubscriptionClick() {
		if (getActivity() != null) {
			if (!TWUtils.haveNetworkConnection(getActivity())) {
				(new TWToast(getActivity(), R.string.no_internet)).show();
			} else {
				if (mBillingSupported) {
					setWaitScreen(true);
					requestOrderForSubscription(productMonth
							.getChannelProductReference());
				} else {
					(new TWToast(getActivity(),
							R.string.google_play_billing_not_supported)).show();
				}
			}
		}
	}

	/**
	 * Asks the server whether the content package is already authorized for the subscription
	 * product; if not, the Play subscription purchase flow starts for that SKU.
	 */
	private void requestOrderForSubscription(final String monthProductId) {
		TWRequestOrderHelper orderHelper = new TWRequestOrderHelper(
				getActivity());
		orderHelper
				.setOnRequestOrderHelperListener(new TWRequestOrderHelper.onRequestOrderHelperListener() {

					@Override
					public void onAuthorizeDidSucceed(boolean authorized) {
						Log.e(TAG, "onAuthorizeDidSucceed " + authorized);
						if (authorized) {
							Log.e(TAG,
									"SHOULD NOT COME HERE --> RESTORE FUNCIONALITY");
							setWaitScreen(false);
						} else {
							Log.e(TAG, "go to billing");
							startBillingForInAppPurchaseSubscriptionWithPaymentReference(monthProductId);
						}
					}

					@Override
					public void onApiException(TWApiException e) {
						if (getActivity() != null) {
							setWaitScreen(false);
							e.printStackTrace();
						}
					}

				});

		Log.e(TAG, "mContentPackage " + mContentPackage);
		// With no content package loaded, no order request is sent.
		if (mContentPackage != null) {
			orderHelper
					.requestOrderForInAppPurchaseSubscription(
							(int) mContentPackage.getContentPackageID(),
							monthProductId);
		}
	}

	/**
	 * Asks the server whether the single issue is already authorized. If it is, the download is
	 * requested directly with a null payment reference and Play billing is skipped; otherwise the
	 * Play purchase flow starts.
	 */
	private void requestOrder() {
		TWRequestOrderHelper orderHelper = new TWRequestOrderHelper(
				getActivity());
		orderHelper
				.setOnRequestOrderHelperListener(new TWRequestOrderHelper.onRequestOrderHelperListener() {

					@Override
					public void onAuthorizeDidSucceed(boolean authorized) {
						Log.e(TAG, "onAuthorizeDidSucceed " + authorized);
						if (authorized) {
							Log.e(TAG, "skip payment - start download!");
							requestDownloadForInAppPurchase(
									(int) mContentPackage.getContentPackageID(),
									mContentPackage.getContentPackageiTunesID(),
									null);
						} else {
							Log.e(TAG, "go to billing");
							startBillingForInAppPurchase();
						}
					}

					@Override
					public void onApiException(TWApiException e) {
						if (getActivity() != null) {
							setWaitScreen(false);
							e.printStackTrace();
						}
					}

				});

		Log.e(TAG, "mContentPackage " + mContentPackage);
		if (mContentPackage != null) {
			orderHelper.requestOrderForInAppPurchase(
					(int) mContentPackage.getContentPackageID(),
					mContentPackage.getContentPackageiTunesID());
		} else {
			Log.e(TAG, "no Cp info");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + ","
				+ data);
		// Purchase results come back through the activity; mHelper handles those for its own
		// request and the rest go to the default handling.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Log.d(TAG, "onActivityResult handled by IABUtil.");
		}
	}

	/**
	 * Set while an already-owned issue found in the inventory is consumed at startup, so that the
	 * consume callback only clears the wait screen instead of provisioning a download.
	 */
	private boolean isConsumingPurchase;

	// Listener that's called when we finish querying the items and
	// subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");

			// Nothing to do when the query failed.
			if (result.isFailure()) {
				return;
			}

			Log.d(TAG, "Query inventory was successful.");

			Purchase dailyPurchase = inventory
					.getPurchase(mContentPackage.getContentPackageiTunesID());
			// An owned purchase of this issue's SKU is consumed only when
			// Security.verifyDeveloperPayload accepts it.
			boolean user_daily = dailyPurchase != null
					&& Security.verifyDeveloperPayload(dailyPurchase);
			Log.d(TAG, "User has " + (user_daily ? "DAILY" : "NO DAILY"));

			if (user_daily) {
				isConsumingPurchase = true;
				mHelper.consumeAsync(dailyPurchase, mConsumeFinishedListener);
				return;
			} else {
				setWaitScreen(false);
			}
		}
	};

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: "
					+ purchase);

			// Failure and a rejected payload both log the error and clear the wait screen.
			if (result.isFailure()) {
				complain("Error purchasing: " + result);
				setWaitScreen(false);
				return;
			}
			if (!Security.verifyDeveloperPayload(purchase)) {
				complain("Error purchasing. Authenticity verification failed.");
				setWaitScreen(false);
				return;
			}

			Log.d(TAG, "Purchase successful of " + purchase.getSku());

			// A SKU equal to the current issue's product is a single-issue buy and is consumed; a
			// SKU containing "subscription" or the app's subscription prefix is sent to the server
			// with the IDs decoded from the developer payload. Any other SKU triggers neither
			// step.
			String sku = mContentPackage.getContentPackageiTunesID();
			if (purchase.getSku().equals(sku)) {
				// single issue bought, consume it
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			} else if (purchase.getSku().contains("subscription")
					|| purchase.getSku().contains(
							TWAppManager
									.inAppSubscriptionPrefix(getActivity()))) {

				DeveloperPayload developerPayload = new DeveloperPayload(
						purchase.getDeveloperPayload());

				requestInAppSubscription(developerPayload.getContentPackageId().intValue(),
						developerPayload.getProductId(), purchase.getToken());
			}
		}
	};

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(TAG, "Consumption finished. Purchase: " + purchase
					+ ", result: " + result);
			Log.e(TAG, "isConsumingPurchase " + isConsumingPurchase);

			// A consume started by the inventory check only clears the wait screen and resets the
			// flag; a consume after a fresh purchase requests the download.
			if (isConsumingPurchase) {
				setWaitScreen(false);
				isConsumingPurchase = false; // ignore the event
			} else {
				if (result.isSuccess()) {
					// successfully consumed, so request the download

					Log.d(TAG, "Consumption successful. Provisioning.");

					// The content package ID and product ID come back from the payload written in
					// startBillingForInAppPurchase, and the purchase token serves as the payment
					// reference.
					DeveloperPayload developerPayload = new DeveloperPayload(
							purchase.getDeveloperPayload());

					requestDownloadForInAppPurchase(
							developerPayload.getContentPackageId().intValue(),
							developerPayload.getProductId(),
							purchase.getToken());

				} else {
					setWaitScreen(false);
					complain("Error while consuming: " + result);
				}
				Log.d(TAG, "End consumption flow.");
			}
		}
	};

	/**
	 * Launches the Play purchase flow for the issue's SKU; the developer payload packs the SKU,
	 * content package ID and download token so that the purchase callbacks can recover them later.
	 */
	private void startBillingForInAppPurchase() {
		Log.d(TAG, "Launching purchase flow in app purchase");
		String sku = mContentPackage.getContentPackageiTunesID();
		DeveloperPayload devPayload = new DeveloperPayload(sku,
				mContentPackage.getContentPackageID(),
				mContentPackage.getDownloadToken());
		String payload = devPayload.getPayload();
		Log.e(TAG, "payload " + payload);

		mHelper.launchPurchaseFlow(getActivity(), sku, RC_REQUEST,
				mPurchaseFinishedListener, payload);
	}

	/**
	 * Launches a "subs" purchase flow for the given SKU when the device supports subscriptions;
	 * otherwise it clears the wait screen and logs the failure.
	 */
	private void startBillingForInAppPurchaseSubscriptionWithPaymentReference(
			String paymentReference) {
		if (!mHelper.subscriptionsSupported()) {
			setWaitScreen(false);
			complain("Subscriptions not supported on your device yet. Sorry!");
		} else {
			DeveloperPayload devPayload = new DeveloperPayload(
					paymentReference, mContentPackage.getContentPackageID(),
					mContentPackage.getDownloadToken());
			String payload = devPayload.getPayload();

			mHelper.launchPurchaseFlow(getActivity(), paymentReference, "subs", RC_REQUEST,
					mPurchaseFinishedListener, payload);
		}

	}

	/**
	 * Sends the purchase token and product ID to the server to activate the subscription, and
	 * reports onLoginSuccess only when the server authorizes it. A null token sends nothing.
	 */
	private void requestInAppSubscription(int cpId, String productId,
			String paymentConfirmationReference) {
		Log.e(TAG, "requestInAppSubscription!!");

		TWRequestSubscriptionHelper subscriptionHelper = new TWRequestSubscriptionHelper(
				getActivity());
		subscriptionHelper
				.setOnRequestSubscriptionHelperListener(new TWRequestSubscriptionHelper.onRequestSubscriptionHelperListener() {

					@Override
					public void onAuthorizeDidSucceed(boolean authorized) {
						Log.e(TAG, "onAuthorizeDidSucceed " + authorized);
						Log.e(TAG,
								"LoggedIn? "
										+ TWLoginHelper
												.isLoggedIn(getActivity())
										+ " type "
										+ TWLoginHelper
												.getSubscriptionType(getActivity()));
						setWaitScreen(false);

						if (authorized) {
							if (listener != null)
								listener.onLoginSuccess();
						}
					}

					@Override
					public void onApiException(TWApiException e) {
						setWaitScreen(false);
					}
				});

		Log.e(TAG, "paymentConfirmationReference "
				+ paymentConfirmationReference);
		if (paymentConfirmationReference != null) {
			subscriptionHelper.requestSubscription(paymentConfirmationReference,
					productId);
		}
	}

	/**
	 * Asks the server to authorize the download for a content package; the payment reference is
	 * null when the order check had already authorized it. On success the listener gets
	 * onInAppPurchaseSuccess.
	 */
	private void requestDownloadForInAppPurchase(int cpId, String productId,
			String paymentConfirmationReference) {
		Log.e(TAG, "requestDownloadForInAppPurchase " + cpId);

		TWDownloadAuthorizerHelper authorizerHelper = new TWDownloadAuthorizerHelper(
				getActivity());
		authorizerHelper
				.setOnDownloadAuthorizerHelperListener(new TWDownloadAuthorizerHelper.onDownloadAuthorizerHelperListener() {

					@Override
					public void onAuthorizeDidSucceed() {
						// The wait screen is cleared only when a listener is set; without one,
						// success changes nothing on screen.
						if (listener != null) {
							setWaitScreen(false);
							listener.onInAppPurchaseSuccess();
						}
					}

					@Override
					public void onApiException(TWApiException e) {
						setWaitScreen(false);
					}
				});

		authorizerHelper
				.isDownloadAuthorizedForInAppPurchaseWithContentPackageID(cpId,
						productId, paymentConfirmationReference);
	}

	@Override
	public void onDestroy() {
		// The helper is disposed only when billing was available, matching setupInAppBilling,
		// which creates it only in that case; an IllegalArgumentException during dispose is logged
		// and ignored.
		if (TWAppManager.isInAppBillingAvailable(getActivity())) {
			if (mHelper != null) {
				try {
					mHelper.dispose();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
			mHelper = null;
		}
		super.onDestroy();
	}

	/**
	 * The second assignment decides the final state: true shows the waiting layout and false hides
	 * it.
	 */
	void setWaitScreen(boolean set) {
		waitingLayout.setVisibility(set ? View.GONE : View.VISIBLE);
		waitingLayout.setVisibility(!set ? View.GONE : View.VISIBLE);
	}

	/**
	 * Logs the message only; nothing is shown to the user.
	 */
	void complain(String message) {
		Log.e(TAG, "**** TWPublishing Error: " + message);
	}

	/**
	 * Shows a plain dialog with a single OK button that just closes it; it needs an attached
	 * activity.
	 */
	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		Log.d(TAG, "Showing alert dialog: " + message);
		bld.create().show();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Runs when the dialog is cancelled, for example by a tap outside it, so the host learns
		// that the paywall closed without a purchase.
		if (listener != null) {
			listener.onPayWallClosed();
		}
	}

}

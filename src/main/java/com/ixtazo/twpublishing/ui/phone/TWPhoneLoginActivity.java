/*
 * Runs a login and paywall screen with three parts: a web banner loaded from a redirector URL, an
 * email and password form that signs the user in or out, and, when the app enables Google Play
 * billing, buttons to buy a single content package or a subscription. Each purchase follows the
 * same chain. A server order check through TWRequestOrderHelper comes first, then the Play
 * purchase flow through IabHelper. A single package is then consumed and its download authorized,
 * while a subscription is registered with the server. Every step is asynchronous and its listener
 * starts the next one, with setWaitScreen toggling an overlay as the steps start and end.
 * mContentPackage, read from the launching intent, and mHelper, created in setupInAppBilling, are
 * shared by all the billing listeners, and results go back to the caller through setResult before
 * finish.
 */
package com.ixtazo.twpublishing.ui.phone;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.Gson;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.RedirectorManager;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWDownloadAuthorizerHelper;
import com.ixtazo.twpublishing.api.TWLoginHelper;
import com.ixtazo.twpublishing.api.TWRequestOrderHelper;
import com.ixtazo.twpublishing.api.TWRequestSubscriptionHelper;
import com.ixtazo.twpublishing.api.model.TWChannelProduct;
import com.ixtazo.twpublishing.api.model.TWChannelProducts;
import com.ixtazo.twpublishing.billing.DeveloperPayload;
import com.ixtazo.twpublishing.billing.IabHelper;
import com.ixtazo.twpublishing.billing.IabResult;
import com.ixtazo.twpublishing.billing.Inventory;
import com.ixtazo.twpublishing.billing.Purchase;
import com.ixtazo.twpublishing.billing.Security;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.ui.TWForgetPasswordDialogFragment;
import com.ixtazo.twpublishing.ui.TWWebviewActivity;
import com.ixtazo.twpublishing.ui.preferences.TWMediaIDSubscriptionActivity;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;
import com.ixtazo.twpublishing.view.TWToast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;

/**
 * 
 * This activity shows subscriptions conditions to anonymous user and manages authentication of non-anonymous users.
 * 
 */
public class TWPhoneLoginActivity extends AppCompatActivity {
	
	private static final String TAG = "TWPhoneLoginActivity";
	
	/**
	 * Result codes handed to setResult for the launching activity. In this class, LOGIN_OK follows
	 * a password login, a media ID authorization or a granted in-app subscription.
	 * LOGIN_INAPP_PURCHASE_OK follows download authorization of a single bought package.
	 */
	public final static int LOGIN = 1;
	public final static int LOGIN_OK = 2;
	public final static int LOGIN_INAPP_PURCHASE_OK = 3;
	public final static int LOGIN_FAILED = 4;

	/**
	 * WebView used to show subscription conditions
	 */
	private WebView mWebview;
	
	/**
	 * Button to log in or out
	 */
	private Button btnConfirm;
	/**
	 * Login form fields. txtEmail is hidden while a user is logged in (see updateViewForUser).
	 */
	private EditText txtEmail, txtPassword;
	
	/**
	 * InApp subscriptions prices and info
	 */
	private TWChannelProduct productMonth, productYear;
	/**
	 * mContainerView receives the inflated Google Play subscription block as its last child.
	 * mScrollviewWall is the scroll view that sendScroll moves to its bottom.
	 */
	private ViewGroup mContainerView;
	private ScrollView mScrollviewWall;
	
	/**
	 * Content package that user is trying to download (only if case in-app billing is enabled)
	 */
	private ContentPackage mContentPackage;

	/**
	 * Google Play in-app billing
	 */
	private IabHelper mHelper;
	/**
	 * Becomes true only when IabHelper setup reports success. Without it, the day and month
	 * purchase clicks show a not-supported toast instead of ordering.
	 */
	private boolean mBillingSupported;
	/**
	 * Marks a consumption started for an already owned daily item found in the inventory. While it
	 * is set, mConsumeFinishedListener only clears the wait screen instead of authorizing a
	 * download.
	 */
	private boolean isConsumingPurchase;
	/**
	 * Passed to every launchPurchaseFlow call in this class.
	 */
	static final int RC_REQUEST = 10001; // arbitrary code for the purchase flow
	private ProgressDialog progressDialog;

	/**
	 * Wires the views in a fixed order: banner, content package from extras, form listeners,
	 * visibility flags, billing setup, media ID section, and finally updateViewForUser.
	 * updateViewForUser needs btnConfirm and txtEmail to be found already.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone_login);
		getSupportActionBar().setTitle(R.string.login_download_title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		mWebview = (WebView) findViewById(R.id.aboBannerWebview);
		mWebview.setWebViewClient(new WebViewClient());
		
		mContainerView = (ViewGroup)findViewById(R.id.containerLayout);
		mScrollviewWall = (ScrollView)findViewById(R.id.scrollviewWall);
		
    	// A null redirector URL leaves the banner blank instead of loading anything.
    	String subscriptionAboBannerUrl = RedirectorManager.getRedirectorUrlForRedirectorType(RedirectorManager.RedirectorType.ABOBANNER, null, this);
    	if (subscriptionAboBannerUrl != null) {
    		mWebview.loadUrl(subscriptionAboBannerUrl);
    	}
		
    	if (getIntent().getExtras() != null) {
			// The id arrives as a long extra and is narrowed to int; a missing key gives Bundle's
			// default of 0. Without any extras, mContentPackage stays null, and requestOrder and
			// requestOrderForSubscription check for that before sending a request.
			int contentPackageId = (int)getIntent().getExtras().getLong("contentPackageId");
			mContentPackage = ContentPackageHelper.contentPackageForContentPackageId(contentPackageId, this);
    	}
    	
    	WebSettings webSettings = mWebview.getSettings();
    	// The banner page gets JavaScript, plugins, single-column layout and LOAD_NO_CACHE, so
    	// each load fetches the page from the network instead of the cache.
    	webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    	webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
    	
		txtEmail = (EditText) findViewById(R.id.txtEmail);
		txtPassword = (EditText) findViewById(R.id.txtPassword);
		// Pressing the keyboard's Go action on the password field submits the form. Returning
		// false lets the default editor action handling run as well.
		txtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_GO) { 
					onAuthenticateClick();
		        }
				return false;
			}
		});
		
    	btnConfirm = (Button) findViewById(R.id.btnConfirm);
    	// One button serves both states: a logged-in user is logged out and the labels are
    	// refreshed, otherwise the form is submitted.
    	btnConfirm.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			if (TWLoginHelper.isLoggedIn(TWPhoneLoginActivity.this)) {
		   		     TWLoginHelper.logoutUser(TWPhoneLoginActivity.this);
		   		     TWToast toast = new TWToast(TWPhoneLoginActivity.this, R.string.logged_out);
		   		     toast.show();
		   		     updateViewForUser();
    			} else {
    				onAuthenticateClick();
    			}
    		}
    	});
    	
    	final TextView txtForgetPassword = (TextView)findViewById(R.id.txtForgetPassword);
    	
    	// The link is only hidden; its underline and click listener are still set below.
    	if (!TWAppManager.forgetPasswordAvailable(this)) {
    		txtForgetPassword.setVisibility(View.GONE);
    	}
    	
		// Wraps the whole label in an UnderlineSpan so it reads as a link. For example, a
		// 15-character label gets the span over positions 0 to 15.
		SpannableString content = new SpannableString(txtForgetPassword.getText().toString());
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		txtForgetPassword.setText(content);
    	txtForgetPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	// A non-empty redirector URL opens the reset page in TWWebviewActivity. A null or
		    	// empty one falls back to the in-app dialog fragment tagged "forgetpassword".
		    	String passwordUrl = RedirectorManager.getRedirectorUrlForRedirectorType(RedirectorManager.RedirectorType.PASSWORD_FORGOTTEN, null, TWPhoneLoginActivity.this);
				if (passwordUrl != null && passwordUrl.length() > 0) {
					Intent intent = new Intent(TWPhoneLoginActivity.this, TWWebviewActivity.class);
					intent.putExtra(TWWebviewActivity.WEB_URL, passwordUrl);
					TWPhoneLoginActivity.this.startActivity(intent);
				} else {
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    				TWForgetPasswordDialogFragment fragment = new TWForgetPasswordDialogFragment();
    				fragment.show(ft, "forgetpassword");
				}
			}
		});
    	
    	final TextView txtGooglePlaySubscribe = (TextView)findViewById(R.id.txtGooglePlaySubscribe);
    	
		SpannableString contentGooglePlay = new SpannableString(txtGooglePlaySubscribe.getText().toString());
		contentGooglePlay.setSpan(new UnderlineSpan(), 0, contentGooglePlay.length(), 0);
		txtGooglePlaySubscribe.setText(contentGooglePlay);
		// Tapping the link swaps it for the inflated Google Play subscription block.
		txtGooglePlaySubscribe.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openGooglePlaySubscriptionView();
			}
		});
		
		
		if (!TWAppManager.isInAppSubscriptionAvailable(this)) {
			txtGooglePlaySubscribe.setVisibility(View.GONE);
		}
		
		// The subscription info text follows the in-app billing flag, independently of the
		// subscription link above.
		if (TWAppManager.isInAppBillingAvailable(this)) {
			( (TextView) findViewById(R.id.txtSubscriptionInfo)).setVisibility(View.VISIBLE);
		}
		else {
			( (TextView) findViewById(R.id.txtSubscriptionInfo)).setVisibility(View.GONE);
		}
		
		// Keeps the soft keyboard closed when the screen opens, even though the email field is
		// focusable.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// Hides the subscription block when getSubscriptionAvailable is false. The billing layout
		// is handled separately by setupInAppBilling.
		if (!TWAppManager.getSubscriptionAvailable(this)) {
			findViewById(R.id.subscriptionLayout).setVisibility(View.GONE);
		}
		
		// Billing setup starts here, but its listener runs later and asynchronously, after
		// updateViewForUser has already run.
		setupInAppBilling();
		
		setupMediaIdLayout();
		
		updateViewForUser();
	}
	
	/**
	 * Shows the optional media ID section only when hasMediaId is true. The button starts
	 * TWMediaIDSubscriptionActivity with request code 301, whose result 302 is handled in
	 * onActivityResult.
	 */
	private void setupMediaIdLayout() {
		boolean isMediaIdEnabled = TWLoginHelper.hasMediaId(this);
		RelativeLayout optionalMediaidLayout = (RelativeLayout) findViewById(R.id.layout_optional_media_id);
		optionalMediaidLayout.setVisibility(isMediaIdEnabled ? View.VISIBLE : View.GONE);
		final Button btnMediaId = (Button) findViewById(R.id.btnMediaId);
		btnMediaId.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(TWPhoneLoginActivity.this, TWMediaIDSubscriptionActivity.class);
				startActivityForResult(intent, 301);
			}
		});
	}
	
	private void openGooglePlaySubscriptionView() {
		
		// remove link 
		TextView txtGooglePlaySubscribe = (TextView)findViewById(R.id.txtGooglePlaySubscribe);
		// Hiding the link removes the click path into this method. Inflation uses the container
		// only for layout params, and addView at getChildCount() appends the block after all
		// existing children.
		txtGooglePlaySubscribe.setVisibility(View.GONE);
		
		ViewGroup googlePlayView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.login_googleplay_subscription_layout, mContainerView, false);
		mContainerView.addView(googlePlayView, mContainerView.getChildCount());
		updateGooglePlaySubscriptionView(googlePlayView);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

		// 301: media ID activity, 302: authorized with media ID
		if (requestCode == 301) {
			// Any result other than 302 from the media ID screen keeps this screen open.
			if (resultCode == 302) {
				setResult(TWPhoneLoginActivity.LOGIN_OK);
				finish();
			}
		} else if (mHelper != null && !mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			// Reached when mHelper consumed the result, and also when mHelper is null, in which
			// case only this log runs.
			Log.d(TAG, "onActivityResult handled by IABUtil.");
		}
	}
	
    /**
     * Fills the inflated block from the channelProducts JSON stored in preferences, which Gson
     * parses into TWChannelProducts.
     */
    private void updateGooglePlaySubscriptionView(ViewGroup v) {
		TextView txtBillingMonth = (TextView) v.findViewById(R.id.txtBillingMonth);
		
		String channelProductsString = TWPreferencesHelper.getStringValue(this, "channelProducts");
		// getBytes and the InputStreamReader below both use the platform default charset, so the
		// round trip gives back the same characters.
		InputStream is = new ByteArrayInputStream(channelProductsString.getBytes());
		
		// Wraps the input stream reader in a reader
		Reader reader = new InputStreamReader(is);
		Gson gson = new Gson();
		TWChannelProducts response = gson.fromJson(reader, TWChannelProducts.class);
		ArrayList<TWChannelProduct> channelProducts = response.getChannelProducts(this);
		// Matching is a case-sensitive substring test on the product reference. When several
		// products match, each one overwrites the label and productMonth, so the last match wins;
		// a reference such as "abo_year" also lands in productMonth.
		for (TWChannelProduct product : channelProducts) {
			if (product.getChannelProductReference().contains("month") || product.getChannelProductReference().contains("week")  || product.getChannelProductReference().contains("subscription")  || product.getChannelProductReference().contains("monat") || product.getChannelProductReference().contains("year")) {
				
				// Channel prices are stored in cents: "499" becomes 4.99 and is shown as "4.99"
				// with the configured symbol before or after it. %.2f follows the device locale,
				// so a comma separator is possible. A non-numeric price throws
				// NumberFormatException.
				float price = Float.parseFloat(product.getChannelProductPrice())/100.0f;
				String priceStr = "";
				if (TWAppManager.hasEuroSignBeforePrice(this)) {
					// Html.fromHtml turns entities in the configured currency symbol into
					// characters before the text is set.
					priceStr = Html.fromHtml(TWAppManager.getBeforeCurrencySymbol(this)+String.format("%.2f",price)).toString();
				} else {
					priceStr = Html.fromHtml(String.format("%.2f",price)+ TWAppManager.getAfterCurrencySymbol(this)).toString();
				}
				
				txtBillingMonth.setText(priceStr+" "+ getResources().getString(R.string.paywall_subscription_price_appendix));
				productMonth = product;
			}
		}
		// The button starts the subscription purchase for whichever product was last stored in
		// productMonth.
		Button btnMonth = (Button) v.findViewById(R.id.btnBillingMonth);
		btnMonth.setOnClickListener(new  View.OnClickListener() {
			public void onClick( View v ) {
				monthSubscriptionClick();
			}
    	});
    }
    
    /**
     * Waits about 400 ms on a worker thread, then posts fullScroll to the thread that created the
     * Handler. That thread must have a Looper, normally the UI thread. An interrupt only cuts the
     * wait short; the scroll is still posted.
     */
    private void sendScroll() {
    	final Handler handler = new Handler();
    	new Thread(new Runnable() {
		@Override
		public void run() {
			try {
				Thread.sleep(400);
			} catch (InterruptedException e) { }
			handler.post(new Runnable() {
				@Override
				public void run() {
					mScrollviewWall.fullScroll(View.FOCUS_DOWN);					
				}
			});
		}
		}).start();
    }
    
    /**
     * Binds the single-package buy button (button1) to daySubscriptionClick. Called from the
     * billing setup listener.
     */
    private void setupInAppViews() {
    	Button btnDay = (Button) findViewById(R.id.button1);
    	btnDay.setOnClickListener(new  View.OnClickListener() {
			public void onClick( View v ) {
				daySubscriptionClick();
			}
    	});
    }
    
    /**
     * Labels the buy button from the package format: "Daily" or "Weekend" change the text, and
     * other formats keep the layout text. Unlike channel products, this price is parsed as-is, not
     * in cents, so "1.2" is shown as "1.20" with the euro sign.
     */
    private void setupInAppProducts() {
    	Button button = (Button) findViewById(R.id.button1);
    	
		if (mContentPackage.getContentPackageFormat().equals("Daily")) {
			button.setText(getString(R.string.inapp_day));
		} else if (mContentPackage.getContentPackageFormat().equals("Weekend")){
			button.setText(getString(R.string.inapp_day_weekend));
		}
		float price = Float.parseFloat(mContentPackage.getContentPackagePrice());
		
    	TextView txtBillingDay = (TextView) findViewById(R.id.txtBillingDay);
    	String priceStr = "";
		if (TWAppManager.hasEuroSignBeforePrice(this)) {
			// &#8364; is the euro sign entity, decoded by Html.fromHtml.
			priceStr = Html.fromHtml("&#8364; "+String.format("%.2f",price)).toString();
		} else {
			priceStr = Html.fromHtml(String.format("%.2f",price)+" &#8364;").toString();
		}
    	txtBillingDay.setText(priceStr+" "+ getResources().getString(R.string.paywall_daily_price_appendix));
    }
    
    
    // Google Play Billing
    
	private void setupInAppBilling() {
		// When billing is off, the layout is hidden and mHelper stays null; onActivityResult and
		// onDestroy both check for that.
		if (TWAppManager.isInAppBillingAvailable(this)) {
			// show Billing layout
			RelativeLayout billingLayout = (RelativeLayout)findViewById(R.id.billingLayout);
			billingLayout.setVisibility(View.VISIBLE);
	        // The overlay stays up until one of three things happens: setup fails, the inventory
	        // shows no owned daily item, or the owned item is consumed.
	        setWaitScreen(true);
	        
	        // Create the helper, passing it our context and the public key to verify signatures with
	        mHelper = new IabHelper(TWPhoneLoginActivity.this, TWAppManager.getBillingPublicKey(this));
	        // enable debug logging (for a production application, you should set this to false).
	        mHelper.enableDebugLogging(true);
	        // Start setup. This is asynchronous and the specified listener
	        // will be called once setup completes.
	        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
	            // Views and product labels are set up before the result is checked, so they appear
	            // even when billing setup failed.
	            public void onIabSetupFinished(IabResult result) {
	                Log.d(TAG, "Setup finished.");

	                // setup views
	                setupInAppViews();
	                setupInAppProducts();
	                
	                // if we have ONLY subscription with Paywall auto-load flag set to YES, open up the subscription view
	                // only for In-app purchase
	                if (!TWAppManager.getSubscriptionAvailable(TWPhoneLoginActivity.this) || TWAppManager.doShowInAppSubscriptionImmediately(TWPhoneLoginActivity.this)) {
	                	// Opens the Google Play block automatically when getSubscriptionAvailable
	                	// is false or the app asks for immediate display.
	                	openGooglePlaySubscriptionView();
	                }

	                if (!result.isSuccess()) {
	                    // Oh noes, there was a problem.
	                    complain("Problem setting up in-app billing: " + result);
	                    mBillingSupported = false;
	                    setWaitScreen(false);
	                    return;
	                } else {
	                    // Only this branch enables purchases and goes on to the inventory check.
	                    mBillingSupported = true;
	                    // IAB is fully set up. Now, let's get an inventory of stuff we own.
		                checkItemsAlreadyOnwed();
	                }
	            }
	        });
		}
		else {
			// hide Billing layout
			RelativeLayout billingLayout = (RelativeLayout)findViewById(R.id.billingLayout);
			billingLayout.setVisibility(View.GONE);		
		}
	}
	
	
	/**
	 * Queries owned items through mGotInventoryListener. Call it only after successful setup, as
	 * the setup listener does.
	 */
	private void checkItemsAlreadyOnwed() {
        Log.d(TAG, "Setup successful. Querying inventory.");
        setWaitScreen(true);
        mHelper.queryInventoryAsync(mGotInventoryListener);
	}
	
	// Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Is it a failure?
            if (result.isFailure()) {
                return;
            }

            Log.d(TAG, "Query inventory was successful.");

            /*
             * Check for items we own. Notice that for each purchase, we check
             * the developer payload to see if it's correct! See
             * verifyDeveloperPayload().
             */

            // Do we have daily?
            Purchase dailyPurchase = inventory.getPurchase(mContentPackage.getContentPackageiTunesID());
            
			// An owned item counts only if its developer payload passes the check. It is then
			// consumed with isConsumingPurchase set, so the consume listener clears the wait
			// screen without starting a download.
			boolean hasDaily = dailyPurchase != null && Security.verifyDeveloperPayload(dailyPurchase);
            Log.d(TAG, "User has " + (hasDaily ? "DAILY" : "NO DAILY"));
            if (hasDaily) {
            	isConsumingPurchase = true;
            	mHelper.consumeAsync(dailyPurchase, mConsumeFinishedListener);
            } else {
            	setWaitScreen(false);
            }
        }
    };

    /**
     * User clicked the "New Daily" button
     */
	public void daySubscriptionClick() {
		if (!TWUtils.haveNetworkConnection(this)) {
			TWToast toast = new TWToast(this, R.string.no_internet);
			toast.show();
		}
		else {
			if (mBillingSupported) {
				setWaitScreen(true);
				requestOrder();				
			}
			else {
				// show complain not supported
				TWToast toast = new TWToast(this, R.string.google_play_billing_not_supported);
				toast.show();
			}
		}
	}
    
    /**
     * User clicked the monthly subscription button
     */
	public void monthSubscriptionClick() {
		if (!TWUtils.haveNetworkConnection(this)) {
			TWToast toast = new TWToast(this, R.string.no_internet);
			toast.show();
		}
		else {
			if (mBillingSupported) {
				setWaitScreen(true);
				requestOrderForSubscription(productMonth.getChannelProductReference());
			}
			else {
				// show complain not supported
				TWToast toast = new TWToast(this, R.string.google_play_billing_not_supported);
				toast.show();
			}
		}

	}
	
    /**
     * User clicked the yearly subscription button
     */
	public void yearhSubscriptionClick() {
		// Only the network is checked here before ordering with productYear's reference.
		if (!TWUtils.haveNetworkConnection(this)) {
			TWToast toast = new TWToast(this, R.string.no_internet);
			toast.show();
		}
		else {
			setWaitScreen(true);
			requestOrderForSubscription(productYear.getChannelProductReference());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
 
		switch (item.getItemId()) {
		
		case android.R.id.home:
			// The action bar's up arrow closes the screen without calling setResult here.
			finish();
			return true;
			
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Asks the server whether the subscription is already authorized; if it is not, the Play
	 * subscription flow starts with the same product ID. The request is sent only when
	 * mContentPackage is set, because its ID goes into the request.
	 */
	private void requestOrderForSubscription(final String monthProductId) {
		TWRequestOrderHelper requestOrderHelper = new TWRequestOrderHelper(this);
		requestOrderHelper.setOnRequestOrderHelperListener(new TWRequestOrderHelper.onRequestOrderHelperListener() {

			@Override
			public void onAuthorizeDidSucceed(boolean isAuthorized) {
				Log.e(TAG, "onAuthorizeDidSucceed "+isAuthorized);
				if (isAuthorized) {
					Log.e(TAG, "SHOULD NOT COME HERE --> RESTORE FUNCIONALITY");
					setWaitScreen(false);							
				} else {
					Log.e(TAG, "go to billing");
					startBillingForInAppPurchaseSubscriptionWithPaymentReference(monthProductId);
				}
			}

			@Override
			public void onApiException(TWApiException exception) {
				// API failures only clear the overlay and print the stack trace; no message is
				// shown.
				setWaitScreen(false);
				exception.printStackTrace();

			}
			
		});
		if (mContentPackage != null) {
			requestOrderHelper.requestOrderForInAppPurchaseSubscription((int)mContentPackage.getContentPackageID(), monthProductId);
		}
	}
	
	/**
	 * Runs the server order check for the single package. An authorized answer skips payment and
	 * goes straight to download authorization with a null payment reference; otherwise Google Play
	 * billing starts.
	 */
	private void requestOrder() {
		TWRequestOrderHelper requestOrderHelper = new TWRequestOrderHelper(this);
		requestOrderHelper.setOnRequestOrderHelperListener(new TWRequestOrderHelper.onRequestOrderHelperListener() {

			@Override
			public void onAuthorizeDidSucceed(boolean isAuthorized) {
				Log.e(TAG, "onAuthorizeDidSucceed "+isAuthorized);
				if (isAuthorized) {
					Log.e(TAG, "skip payment - start download!");
					requestDownloadForInAppPurchase((int)mContentPackage.getContentPackageID(), mContentPackage.getContentPackageiTunesID(),null);
				} else {
					Log.e(TAG, "go to billing");
					startBillingForInAppPurchase();	
				}
			}

			@Override
			public void onApiException(TWApiException exception) {
				setWaitScreen(false);
				if (TWPhoneLoginActivity.this != null) {
					exception.printStackTrace();
				}
			}			
		});
		Log.e(TAG, "mContentPackage " + mContentPackage);
		if (mContentPackage != null) {
			requestOrderHelper.requestOrderForInAppPurchase((int)mContentPackage.getContentPackageID(), mContentPackage.getContentPackageiTunesID());
		} else {
			Log.e(TAG, "no Cp info");
		}

	}
	

	/**
	 * Registers a Play subscription with the server using the purchase token and product ID.
	 * Success closes the screen with LOGIN_OK; an error only clears the overlay.
	 */
	private void requestInAppSubscription(int contentPackageId, String productId, String paymentConfirmationReference) {
		Log.e(TAG, "requestInAppSubscription!!");
		TWRequestSubscriptionHelper requestInAppSubscriptionHelper = new TWRequestSubscriptionHelper(this);
		requestInAppSubscriptionHelper.setOnRequestSubscriptionHelperListener(new TWRequestSubscriptionHelper.onRequestSubscriptionHelperListener() {

			@Override
			public void onAuthorizeDidSucceed(boolean isAuthorized) {
				Log.e(TAG, "onAuthorizeDidSucceed "+isAuthorized);
				Log.e(TAG, "LoggedIn? "+TWLoginHelper.isLoggedIn(TWPhoneLoginActivity.this)+" type "+TWLoginHelper.getSubscriptionType(TWPhoneLoginActivity.this));
				setWaitScreen(false);
				setResult(LOGIN_OK);
				finish();
			}

			@Override
			public void onApiException(TWApiException exception) {
				setWaitScreen(false);
			}
			
		});
		requestInAppSubscriptionHelper.requestSubscription(paymentConfirmationReference, productId);
	}


	/**
	 * Asks the server to authorize download of the package. paymentConfirmationReference is the
	 * purchase token after a Play purchase, and null when requestOrder found the user already
	 * authorized. Success closes the screen with LOGIN_INAPP_PURCHASE_OK.
	 */
	private void requestDownloadForInAppPurchase(int contentPackageId, String inAppPurchaseID, String paymentConfirmationReference) {
		TWDownloadAuthorizerHelper downloadAuthorizerHelper = new TWDownloadAuthorizerHelper(this);
		downloadAuthorizerHelper.setOnDownloadAuthorizerHelperListener(new TWDownloadAuthorizerHelper.onDownloadAuthorizerHelperListener() {

			@Override
			public void onAuthorizeDidSucceed() {
				setWaitScreen(false);
				setResult(LOGIN_INAPP_PURCHASE_OK);
				finish();

			}

			@Override
			public void onApiException(TWApiException exception) {
				setWaitScreen(false);
			}
			
		});
		downloadAuthorizerHelper.isDownloadAuthorizedForInAppPurchaseWithContentPackageID(contentPackageId, inAppPurchaseID, paymentConfirmationReference);
	}
	
	
	private void startBillingForInAppPurchase() {
		Log.d(TAG, "Launching purchase flow in app purchase");

        // The getContentPackageiTunesID value is used as the Play SKU. The payload packs the SKU,
        // package ID and download token, and the consume listener reads it back from the purchase
        // to know what to download.
        String sku = mContentPackage.getContentPackageiTunesID();
        DeveloperPayload devPayload = new DeveloperPayload(sku, mContentPackage.getContentPackageID(), mContentPackage.getDownloadToken());
        String payload = devPayload.getPayload();
        Log.e(TAG, "payload "+payload);

        mHelper.launchPurchaseFlow(this, sku, RC_REQUEST,
                mPurchaseFinishedListener, payload);
	}
	
	private void startBillingForInAppPurchaseSubscriptionWithPaymentReference(String sku) {
       
        // Without subscription support, the overlay is cleared and the error is only logged
        // through complain.
        if (!mHelper.subscriptionsSupported()) {
        	setWaitScreen(false);
            complain("Subscriptions not supported on your device yet. Sorry!");
            return;
        }
        
        DeveloperPayload devPayload = new DeveloperPayload(sku, mContentPackage.getContentPackageID(), mContentPackage.getDownloadToken());
        String payload = devPayload.getPayload();

        // The "subs" item type selects a subscription purchase. The payload carries the
        // subscription SKU as its product ID, which requestInAppSubscription later receives.
        mHelper.launchPurchaseFlow(this, sku, "subs",RC_REQUEST, mPurchaseFinishedListener, payload);
	}

    
    // Callback that's invoked when someone purchases a product.
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener =
    	new IabHelper.OnIabPurchaseFinishedListener() {
        // Results must pass two gates, the IabResult and the developer payload check, and each
        // failure clears the overlay. A SKU equal to the current package's ID is a consumable and
        // goes to consumption; any other SKU containing "subscription" is registered with the
        // server.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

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
            
            String productId = mContentPackage.getContentPackageiTunesID();
			if (purchase.getSku().equals(productId)) {
				// Consume item
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			}
			else {
				// In app subscription --> Check with TWEngine if valid and grant user subscription type...
				if (purchase.getSku().contains("subscription")) {
					DeveloperPayload developerPayload = new DeveloperPayload(purchase.getDeveloperPayload());
					requestInAppSubscription(developerPayload.getContentPackageId().intValue(), developerPayload.getProductId(), purchase.getToken());
				}
			}
        }
    };
    
    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Works in two modes. After an inventory cleanup (isConsumingPurchase true), it only
        // resets the flag and the overlay, whatever the result. After a new purchase, a successful
        // consumption leads to download authorization using the payload's package and product IDs
        // and the purchase token.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            Log.e(TAG, "isConsumingPurchase "+isConsumingPurchase);
            if (isConsumingPurchase) {
            	setWaitScreen(false);
            	isConsumingPurchase = false;
            } else {
            if (result.isSuccess()) {
                Log.d(TAG, "Consumption successful. Provisioning.");

                // content package and product come from the developer payload
       			DeveloperPayload developerPayload = new DeveloperPayload(purchase.getDeveloperPayload());

                requestDownloadForInAppPurchase(developerPayload.getContentPackageId().intValue(), developerPayload.getProductId(), purchase.getToken());
            }
            else {
            	setWaitScreen(false);

                complain("Error while consuming: " + result);
            }
            Log.d(TAG, "End consumption flow.");
            }
        }
    };
    

    
    
	/**
	 * Shows the layoutWaiting overlay for true and hides it for false.
	 */
	void setWaitScreen(boolean set) {    
        findViewById(R.id.layoutWaiting).setVisibility(set ? View.GONE : View.VISIBLE);
        findViewById(R.id.layoutWaiting).setVisibility(set ? View.VISIBLE : View.GONE);
    }

    /**
     * Errors are only written to the log at error level; nothing is shown to the user.
     */
    void complain(String message) {
        Log.e(TAG, "**** TWPublishing Error: " + message);
    }

    /**
     * Shows a simple dialog whose neutral OK button just dismisses it.
     */
    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }
    
    
	@Override
	protected void onStart() {
		super.onStart();
		// Analytics activity tracking starts here and stops in onStop, following the visible
		// lifetime.
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public void onResume() {
		super.onResume();

    	TWApplication myApp = (TWApplication)getApplication();
    	// Stops the application's activity transition timer while this screen is in front; onPause
    	// starts it again.
    	myApp.stopActivityTransitionTimer();
   	}
	
	@Override
	public void onPause() {
		super.onPause();
		
    	TWApplication myApp = (TWApplication)getApplication();
    	myApp.startActivityTransitionTimer();
    }

	@Override
	public void onDestroy() {
	    // Releases the IabHelper when billing was enabled and clears the field before the activity
	    // is destroyed.
	    if (TWAppManager.isInAppBillingAvailable(this)) { 
	    	if (mHelper != null) mHelper.dispose();
	    	mHelper = null;
	    }
	    super.onDestroy();
	}

	
	/**
	 * Logged-in users see a logout label and no email field; others see the confirm label and the
	 * email field. The password field stays visible in both states.
	 */
	private void updateViewForUser() {
		boolean validUser = TWLoginHelper.isLoggedIn(this);
		if (validUser) {
			btnConfirm.setText(getString(R.string.subscription_logout));
			txtEmail.setVisibility(View.GONE);
		} else {
			btnConfirm.setText(getString(R.string.subscription_confirm));
			txtEmail.setVisibility(View.VISIBLE);
		}
	}
	
	/** 
	 * method is used for checking valid email id format.
	 * 
	 * @param target
	 * @return boolean true for valid false for invalid
	 */
	public static final boolean isValidEmail(CharSequence target) {
	      if (target == null) {
	         return false;
	      } else {
	         return Patterns.EMAIL_ADDRESS.matcher(target).matches();
	      }
	   }
	
	
	public void onAuthenticateClick() {
		// Validation runs before any network call. An empty email always fails, the format is
		// checked only when isSubscriptionValidateEmail is true, and then an empty password fails.
		// Each error is shown on its field and stops the method here.
		if (txtEmail.getText().length() == 0 || (TWAppManager.isSubscriptionValidateEmail(this) && !isValidEmail(txtEmail.getText()))) {
			txtEmail.setError(getString(R.string.login_email_validation_error));
		} else if (txtPassword.getText().length() == 0) {
			txtPassword.setError(getString(R.string.login_password_validation_error));
		} else {

			
			// The overlay goes up before the asynchronous login, and both listener paths take it
			// down.
			setWaitScreen(true);
			TWLoginHelper loginManager = new TWLoginHelper(this);
			loginManager.setOnSubscriptionsHelperListener(new TWLoginHelper.onSubscriptionsHelperListener() {
				
				@Override
				public void onLoginResult() {
					setWaitScreen(false);
					TWToast toast = new TWToast(TWPhoneLoginActivity.this, R.string.login_ok);
					toast.show();
					// Registers for push notifications after a successful login, then closes the
					// screen with LOGIN_OK.
					TWUtils.registerForPushNotifications(TWPhoneLoginActivity.this);
					setResult(TWPhoneLoginActivity.LOGIN_OK);
					finish();
				}

				@Override
				public void onApiException(TWApiException exception) {
					setWaitScreen(false);
					// Falls back to the generic login_failed text when TWUtils maps no specific
					// message to the exception.
					String messageString = TWUtils.getErrorMessageForException(exception, TWPhoneLoginActivity.this);
					if (messageString == null) {
						messageString = getResources().getString(R.string.login_failed);
					}
					TWToast toast = new TWToast(TWPhoneLoginActivity.this, messageString);
					toast.show();
				}
				
			});
			
			// Credentials go to the app's primary authentication provider.
			String primaryAuthenticationProvider = TWLoginHelper.getPrimaryAuthenticationProvider(this);
			loginManager.authenticate(txtEmail.getText().toString(), txtPassword.getText().toString(), primaryAuthenticationProvider, true);
			
		}
	}
}

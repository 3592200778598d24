/*
 * Lists brands and products fetched from a remote service and, when the user picks one, switches
 * the app to that brand and opens a new session. In startup mode the screen opens a session before
 * loading the list; otherwise it shows a back button and loads the list directly on each resume.
 * The list arrives as a JSON array whose first object holds an escaped JSON string under "Value".
 * That string is unescaped and parsed with Gson, and each category becomes one section view. A
 * click saves the brand's API URL and prefix, resets login and user preferences, opens a new
 * session and then starts TWRegioActivity.
 */
package com.ixtazo.twpublishing.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.RecurrentAndroidQuery;
import com.ixtazo.twpublishing.api.TWApiClient;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWLoginHelper;
import com.ixtazo.twpublishing.api.TWSessionHelper;
import com.ixtazo.twpublishing.api.model.TWBrandProductBrand;
import com.ixtazo.twpublishing.api.model.TWBrandProductCallResponse;
import com.ixtazo.twpublishing.api.model.TWBrandProductCategory;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.view.TWBrandProductSectionView;
import com.ixtazo.twpublishing.view.TWToast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TWBrandProductSelectionActivity  extends Activity implements TWBrandProductSectionView.OnBrandProductClickListener{
	private static final String TAG = "TWBrandProductSelectionActivity";

    /**
     * Intent extra key for a boolean; when the key is absent, the mode keeps its previous value,
     * which starts as false.
     */
    public static final String STARTUP_MODE = "TWBrandProductSelectionActivity.STARTUP_MODE";

    /**
     * Decides whether onResume opens a session first and whether the back button is shown.
     */
    private boolean 	mIsStartupMode;
    private ImageView mBackButton;
    private LinearLayout mScrollViewContentList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_layout_brandproduct_selection);
        
        mScrollViewContentList = (LinearLayout) findViewById(R.id.brandproductselection_scrollView_content_list);

        mBackButton = (ImageView) findViewById(R.id.brandproductselection_imgBackButton);

        TextView title = (TextView) findViewById(R.id.brandproductselection_title);
        // The title font is loaded from assets, using a path stored as a string resource.
        Typeface customFont = Typeface.createFromAsset(getAssets(), getString(R.string.brandproductselection_title_font));
        title.setTypeface(customFont);
        
        // Called after the views are looked up, because parseBundleData uses mBackButton.
        parseBundleData();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent");
        // setIntent makes getIntent return the new intent, so parseBundleData reads the new
        // extras.
        setIntent(intent);
        parseBundleData();
    }

    private void parseBundleData(){
        if(getIntent() != null && getIntent().getExtras() != null) {
            Bundle bundle = getIntent().getExtras();
            // Without the key the flag is not reset, so a new intent with no extra keeps the
            // earlier mode.
            if(bundle.containsKey(STARTUP_MODE)){
                mIsStartupMode = bundle.getBoolean(STARTUP_MODE);
            }
        }
        Log.d(TAG, "startup mode:" + mIsStartupMode);
        // The button is only ever made visible here and never hidden again, so it stays visible
        // after a later intent that switches to startup mode.
        if(!mIsStartupMode){
            mBackButton.setVisibility(View.VISIBLE);
            mBackButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs on every return to the screen, so in startup mode each resume opens a new
        // session before the list reloads.
        if(mIsStartupMode) {
            // open new session
            TWSessionHelper mTwSessionHelper = new TWSessionHelper(this);
            mTwSessionHelper.setOnSessionHelperListener(new TWSessionHelper.onSessionHelperListener() {
                @Override
                public void onOpenNewSessionFinished() {
                    Log.d(TAG, "open new session finished");
                    reloadUI();
                }

                @Override
                public void onApiException(TWApiException exception) {

                    if (exception != null)
                        exception.printStackTrace();
                    // A session failure closes the screen without loading the list.
                    finish();
                }
            });
            mTwSessionHelper.openNewSession();
        }else {
            reloadUI();
        }
    }

    protected void reloadUI(){
        downloadBrands();
    }

    public void downloadBrands(){
        try {
            // The endpoint is the base URL for brand and product data, as returned by
            // TWAppManager, with the brands path appended.
            String api = TWAppManager.getBrandProductMasterApi(this) + "Data/DataService.svc/GetProfileValues/Brands";
            RecurrentAndroidQuery.RecurrentQueryListener<JSONArray> queryListener = new RecurrentAndroidQuery.RecurrentQueryListener<JSONArray>() {

                @Override
                public void onQuerySuccess(JSONArray results) {
                    // A null or empty result leaves the current list unchanged.
                    if(results != null && results.length() > 0){
                        try {
                            // Only the first array element is read.
                            JSONObject categoriesObject = results.getJSONObject(0);
                            String value = categoriesObject.getString("Value");
                            // One level of backslash escaping is removed before Gson parses the
                            // string; escaped characters inside values are kept.
                            value = unescapeOnce(value);

                            // parse data
                            Gson gson = new Gson();
                            TWBrandProductCallResponse brandProductResponse = gson.fromJson(value, TWBrandProductCallResponse.class);

                            if(brandProductResponse != null && brandProductResponse.categories != null){
                                reloadLists(brandProductResponse.categories);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e){
                            // Parse failures, including Gson errors from a malformed Value string,
                            // are only printed, and the list stays as it was.
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onQueryFailure() {
                    // A failed request only shows a toast; the current list is kept.
                    new TWToast(getApplicationContext(), getApplicationContext().getResources().getString(R.string.api_exception)).show();
                }
            };

            TWApiClient apiClient = new TWApiClient(getApplicationContext());
            // The request runs asynchronously, and its result or failure comes back through
            // queryListener.
            apiClient.executeAsync(api, JSONArray.class, queryListener);
        } catch (TWApiException e) {
            new TWToast(getApplicationContext(), getApplicationContext().getResources().getString(R.string.api_exception)).show();
        }
    }

    /**
     * Drops each backslash and keeps the next character literally: the text a\"b\\c becomes a"b\c.
     * A backslash followed by n becomes the letter n, not a newline, and a lone trailing backslash
     * is dropped.
     */
    private static String unescapeOnce(String s){
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                i++;
                if (i >= s.length()) break;
                c = s.charAt(i);
            }
            sb.append(c);
        }
        return sb.toString();
    }

    protected void reloadLists(ArrayList<TWBrandProductCategory> categories){
        if(mScrollViewContentList != null) {
            // Old sections are removed first, so an empty category list leaves the container
            // empty.
            mScrollViewContentList.removeAllViews();
            if (categories != null && categories.size() > 0) {
                for (TWBrandProductCategory category : categories) {
                    TWBrandProductSectionView brandProductView = new TWBrandProductSectionView(this);
                    brandProductView.setBrandProductCategory(category);
                    // Each section reports clicks back to onBrandProductClicked in this activity.
                    brandProductView.setOnBrandProductClickListener(this);
                    mScrollViewContentList.addView(brandProductView);}
            }
        }
    }

    @Override
    public void onBrandProductClicked(TWBrandProductCategory category, TWBrandProductBrand brand){
        Log.d(TAG, "onBrandProductClicked: "+category.label+", "+brand.label);

        // override new api
        TWPreferencesHelper.saveStringValue(getApplicationContext(), brand.url, "UD_APIURL");

        // override brandprefix
        TWPreferencesHelper.saveStringValue(getApplicationContext(), brand.brandPrefix, "UD_BRANDPREFIX");

        // reset subscription id
        getSharedPreferences("login_prefs", MODE_PRIVATE).edit().putInt("SubscriptionID", 0).commit();

        // reset gms account
        String subscriptionType = TWLoginHelper.getSubscriptionType(getApplicationContext());
        // Only a GOOGLE subscription type, compared case-insensitively, clears the stored type and
        // marks the user logged out; other types keep their login state.
        if ("GOOGLE".equalsIgnoreCase(subscriptionType)) {
            getSharedPreferences("login_prefs", MODE_PRIVATE).edit().putString("SubscriptionType", null).commit();
            TWLoginHelper.setLoggedIn(false, getApplicationContext());
        }

        // reset current user data
        TWPreferencesHelper.saveIntValue(getApplicationContext(), 0, "UD_USER_ID");
        // The user, session and download IDs are set to 0, along with the SubscriptionID reset
        // above, before the new session is opened.
        TWPreferencesHelper.saveIntValue(getApplicationContext(), 0, "UD_SESSION_ID");
        TWPreferencesHelper.saveIntValue(getApplicationContext(), 0, "DD_DOWNLOAD_ID");


        // reopen new session
        TWSessionHelper mTwSessionHelper = new TWSessionHelper(this);
        // On success TWRegioActivity is started, but this activity is not finished and stays in
        // the back stack; on failure this activity finishes.
        mTwSessionHelper.setOnSessionHelperListener(new TWSessionHelper.onSessionHelperListener() {
            @Override
            public void onOpenNewSessionFinished() {
                Log.d(TAG, "open new session finished");
                Intent intent = new Intent(TWBrandProductSelectionActivity.this, TWRegioActivity.class);
                startActivity(intent);
                // Disable transition animation
                overridePendingTransition(0, 0);
            }

            @Override
            public void onApiException(TWApiException exception) {
                if (exception != null)
                    exception.printStackTrace();
                finish();
            }
        });
        mTwSessionHelper.openNewSession();
    }
}

/*
 * Hosts the app's settings in one of two forms: a header list that opens a fragment per topic, or
 * a single flat preference screen loaded from XML when the activity is started with one of its
 * action strings. onCreate picks the screen from the intent action and wires it with the matching
 * setup method. When the OPEN_REGION or OPEN_FONT_SIZE extra is set, onCreate also opens that
 * header directly, using the list that onBuildHeaders stored. Header clicks are reported to
 * Firebase and TW-analytics before being passed on, and preference listeners save changed values
 * through TWPreferencesHelper and refresh the summaries shown. Lifecycle methods keep analytics
 * tracking, the application's background timer and the user-profile sync in step.
 */
package com.ixtazo.twpublishing.ui.preferences;

import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.analytics.FirebaseManager;
import com.ixtazo.twpublishing.analytics.TWAnalyticsManager;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWLoginHelper;
import com.ixtazo.twpublishing.api.TWUserValidationHelper;
import com.ixtazo.twpublishing.billing.BillingRestoreController;
import com.ixtazo.twpublishing.ui.TWBrandProductSelectionActivity;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings("deprecation")
public class TWPreferencesActivity extends AppCompatPreferenceActivity{

	private final static String TAG = "TWPreferencesActivity";
    
    /**
     * Intent actions that onCreate compares against getAction() to decide which flat XML screen to
     * load and which setup method to run on it.
     */
    final static String ACTION_PREFS_BERICHTEN = "com.ixtazo.twpublishing.PREFS_BERICHTEN";
    final static String ACTION_PREFS_ABONNEMENT = "com.ixtazo.twpublishing.PREFS_ABONNEMENT";
    final static String ACTION_PREFS_REGIO = "com.ixtazo.twpublishing.PREFS_REGIO";
    final static String ACTION_PREFS_LEESVOORKEUR = "com.ixtazo.twpublishing.PREFS_LEESVOORKEUR";    
    final static String ACTION_PREFS_LEESBAARHEID = "com.ixtazo.twpublishing.PREFS_LEESBAARHEID";
    final static String ACTION_PREFS_ARCHIEF = "com.ixtazo.twpublishing.PREFS_ARCHIEF";
    final static String ACTION_PREFS_OVER = "com.ixtazo.twpublishing.PREFS_OVER";
    final static String ACTION_PREFS_PREFERRED_READER = "com.ixtazo.twpublishing.PREFS_PREFERRED_READER";
    /**
     * Boolean intent extras that make onCreate open the region or font-size header right away; an
     * absent key reads as false.
     */
    public static final String OPEN_REGION = "OPEN_REGION";
    public static final String OPEN_FONT_SIZE = "OPEN_FONT_SIZE";
    /**
     * Starts as an empty list and is replaced by the list onBuildHeaders fills. If headers were
     * never built, the direct-open loops in onCreate simply find nothing.
     */
    private List<PreferenceActivity.Header> headers = new ArrayList<>();
    /**
     * Static, so it is shared by every instance of this activity. It is set just before the direct
     * font-size click and cleared by startWithFragment after that one launch.
     */
    private static boolean isFontSizeOpenedDirectly = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //Send analytics pageview
        if (!TWAppManager.analyticsV2Available(getApplicationContext())) {
            AnalyticsUtils.getInstance(getApplicationContext()).trackPageView("Settings");
        }
        
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        
        //Set actionbar title
        actionBar.setTitle(getResources().getString(R.string.menu_settings));

        // Only one branch can match. On Honeycomb and later with no recognised action, no flat
        // screen is added, and the headers built by onBuildHeaders form the whole UI.
        String action = getIntent().getAction();

        if (action != null && action.equals(ACTION_PREFS_ABONNEMENT)) {
            addPreferencesFromResource(R.xml.preferences_abo);
            setupAbonnementPreferences();
        } else if (action != null && action.equals(ACTION_PREFS_PREFERRED_READER)) {
            addPreferencesFromResource(R.xml.preferences_preferred_reader);
            setupPreferredReaderPreferences();
        }else if (action != null && action.equals(ACTION_PREFS_ARCHIEF)) {
            addPreferencesFromResource(R.xml.preferences_archief);
            setupArchiefPreferences(); 
        }else if (action != null && action.equals(ACTION_PREFS_OVER)) {
            addPreferencesFromResource(R.xml.preferences_about);
            updateAboutPreferences(); 
        }else if (action != null &&  action.equals(ACTION_PREFS_BERICHTEN)) {       	
            addPreferencesFromResource(R.xml.preferences_messages);
            updateMessagesPreferences(); 
        } else if (action != null &&  action.equals(ACTION_PREFS_LEESBAARHEID)) {        
            addPreferencesFromResource(R.xml.preferences_leesbaarheid);
            setupFontSizePreferences();
        } else if (!TWUtils.hasHoneycomb()) {
            // Older devices cannot show fragment headers, so they get one legacy screen with all
            // the settings instead.
            addPreferencesFromResource(R.xml.settings_legacy);
        }

        // OPEN_REGION is checked first, so if both extras are true only the region header is
        // opened.
        if(getIntent().getExtras() != null) { 
            boolean openRegion = getIntent().getExtras().getBoolean(OPEN_REGION);
            boolean openFontSize = getIntent().getExtras().getBoolean(OPEN_FONT_SIZE);
            if (openRegion){
            	Log.d(TAG, "openRegion " + openRegion);
            	// This selects by list position, so the region entry must stay at index 2 in the
            	// header XML. Reordering the headers silently highlights a different entry. The
            	// region header itself is found by its fragment class and opened.
            	setSelection(2);
            	// Finds the region header by its fragment class name and clicks it at its real
            	// index in the stored list.
            	for (Header h : headers) {
            	    if (h.fragment != null && h.fragment.equals(TWPreferenceRegioFragment.class.getName())) {
            	        onHeaderClick(h, headers.indexOf(h));
            	        break;
            	    }
            	}
            } else if (getIntent().getExtras().containsKey(OPEN_FONT_SIZE) && openFontSize) {
                Log.d(TAG, "openFontSize " + openRegion);
                for (Header h:headers) {
                    if (h.fragment != null && h.fragment.equals(TWPreferenceFontSizeFragment.class.getName())) {
                        isFontSizeOpenedDirectly = true;
                        onHeaderClick(h,1);
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Fragment names can arrive from the launching intent, so only two kinds are accepted: any
     * class in this activity's own package, or a fragment named in either header file. Null is
     * rejected. The prefix keeps its trailing dot, for example
     * "com.ixtazo.twpublishing.ui.preferences.", so a sibling package whose name merely
     * starts the same way does not match.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        if (fragmentName == null) {
            return false;
        }
        String className = TWPreferencesActivity.class.getName();
        String packagePrefix = className.substring(0, className.lastIndexOf('.') + 1);
        if (fragmentName.startsWith(packagePrefix)) {
            return true;
        }
        // Both header files are loaded into a new local list, so validation does not depend on
        // which layout this device uses and does not touch the live header list.
        List<Header> knownHeaders = new ArrayList<>();
        loadHeadersFromResource(R.xml.preference_headers, knownHeaders);
        loadHeadersFromResource(R.xml.preference_phone_headers, knownHeaders);
        for (Header h : knownHeaders) {
            if (fragmentName.equals(h.fragment)) {
                return true;
            }
        }
        return false;
    }

    
    /**
     * Enables, disables and labels the subscription entries by login state and subscription type.
     * The type is compared case-insensitively against "digital", "paper", "GOOGLE" and "all". Any
     * key may be missing from the loaded XML, so every lookup is null-checked before use.
     */
    private void setupAbonnementPreferences() {
    	// When the preferred reader can be chosen in settings, the paper entry starts disabled;
    	// the login branches below may then relabel it.
    	if (TWAppManager.canChoosePreferredReaderInSettings(this)) {
        	if (((PreferenceScreen)findPreference("pref_paper_abo"))!=null) ((PreferenceScreen)findPreference("pref_paper_abo")).setEnabled(false);
        }
    	if (TWLoginHelper.isLoggedIn(this)) { 
    		// For a digital subscriber, the paper and Google Play entries are disabled and only
    		// the digital entry is marked as logged in.
    		if (TWLoginHelper.getSubscriptionType(this).equalsIgnoreCase("digital")) {
    			if (((PreferenceScreen)findPreference("pref_paper_abo"))!=null) ((PreferenceScreen)findPreference("pref_paper_abo")).setEnabled(false);
    			
    			if (findPreference("pref_googleplay_abo")!=null) findPreference("pref_googleplay_abo").setEnabled(false);
    			
    			if (((PreferenceScreen)findPreference("pref_digital_abo"))!=null) ((PreferenceScreen)findPreference("pref_digital_abo")).setSummary(R.string.loggedin_digital);
    		} else if (TWLoginHelper.getSubscriptionType(this).equalsIgnoreCase("paper")) {
    			if (((PreferenceScreen)findPreference("pref_digital_abo"))!=null) ((PreferenceScreen)findPreference("pref_digital_abo")).setEnabled(false);
    			
    			if (findPreference("pref_googleplay_abo")!=null) findPreference("pref_googleplay_abo").setEnabled(false);      			
    			
    			if (((PreferenceScreen)findPreference("pref_paper_abo"))!=null) ((PreferenceScreen)findPreference("pref_paper_abo")).setSummary(R.string.loggedin_paper);
    		} else if (TWLoginHelper.getSubscriptionType(this).equalsIgnoreCase("GOOGLE")) {
    			if (findPreference("pref_googleplay_abo")!=null) {
    				findPreference("pref_googleplay_abo").setEnabled(true);
    				findPreference("pref_googleplay_abo").setSummary(R.string.loggedin_googleplay);
    				Preference playPref = findPreference("pref_googleplay_abo");	    			
	    			playPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	    				public boolean onPreferenceClick(Preference prefClick) { 
		    				Intent intent = new Intent(Intent.ACTION_VIEW);
		    				intent.setData(Uri.parse("market://details?id="+TWPreferencesActivity.this.getApplicationContext().getPackageName()));
		    				startActivity(intent);
		    				return true;
	    				}
	    			});
    			}

    			disablePaperDigitalSubscription();
    		} else if (TWLoginHelper.getSubscriptionType(this).equalsIgnoreCase("all")) {
    			if (((PreferenceScreen)findPreference("pref_all_abo"))!=null) ((PreferenceScreen)findPreference("pref_all_abo")).setEnabled(true);
    			
    			if (((PreferenceScreen)findPreference("pref_all_abo"))!=null) ((PreferenceScreen)findPreference("pref_all_abo")).setSummary(R.string.loggedin_all);
    		}
    	} else {
    		//Not logged in
    		if (TWAppManager.isInAppBillingAvailable(TWPreferencesActivity.this) && findPreference("pref_googleplay_abo") != null) {
    			Preference playPref = findPreference("pref_googleplay_abo");
	    		playPref.setEnabled(true);
	    		playPref.setSummary(R.string.notloggedin_googleplay);				
				playPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	    			public boolean onPreferenceClick(Preference prefClick) {
						// A new controller is created on every tap. Both the success and failure
						// callbacks show a toast and rerun this method, so the entries reflect the
						// login state after the restore attempt.
						BillingRestoreController billingController = new BillingRestoreController(TWPreferencesActivity.this);
						billingController.setOnRestoreListener(new BillingRestoreController.OnRestoreListener() {
							@Override
							public void onRestoreSucceeded() {
								Toast.makeText(TWPreferencesActivity.this, R.string.subscription_restored, Toast.LENGTH_LONG).show();
				    			setupAbonnementPreferences();
							}
							
							@Override
							public void onRestoreFailed() {
					            Toast.makeText(TWPreferencesActivity.this, R.string.restore_failed, Toast.LENGTH_LONG).show();
				    			setupAbonnementPreferences();
							}
						});
						billingController.restoreSubscriptions();
						return true;
	    			}
				});
    		}
    		
    		// Only the first entry found, in the order paper, digital, all, Google Play, gets its
    		// not-logged-in summary. For example, on a screen that holds both paper and digital
    		// entries, only paper is updated here.
    		if (((PreferenceScreen)findPreference("pref_paper_abo"))!=null) {
    			((PreferenceScreen)findPreference("pref_paper_abo")).setEnabled(true);
    			((PreferenceScreen)findPreference("pref_paper_abo")).setSummary(R.string.notloggedin_paper);
    		} else if (((PreferenceScreen)findPreference("pref_digital_abo"))!=null) {
    			((PreferenceScreen)findPreference("pref_digital_abo")).setEnabled(true);
    			((PreferenceScreen)findPreference("pref_digital_abo")).setSummary(R.string.notloggedin_digital);
    		}else if (((PreferenceScreen)findPreference("pref_all_abo"))!=null) {
                ((PreferenceScreen)findPreference("pref_all_abo")).setEnabled(true);
                ((PreferenceScreen)findPreference("pref_all_abo")).setSummary(R.string.notloggedin_all);
            }else if (findPreference("pref_googleplay_abo")!=null) {
    			findPreference("pref_googleplay_abo").setEnabled(true);
    			findPreference("pref_googleplay_abo").setSummary(R.string.notloggedin_googleplay);
    		}
    	}
	}
    
    /**
     * Disables the paper and digital entries while still showing their not-logged-in summaries;
     * used when the user is subscribed through Google Play.
     */
    private void disablePaperDigitalSubscription() {
    	if (((PreferenceScreen)findPreference("pref_paper_abo"))!=null) {
    		((PreferenceScreen)findPreference("pref_paper_abo")).setEnabled(false);
    		((PreferenceScreen)findPreference("pref_paper_abo")).setSummary(R.string.notloggedin_paper);
    	}
    	if (((PreferenceScreen)findPreference("pref_digital_abo"))!=null) {
    		((PreferenceScreen)findPreference("pref_digital_abo")).setEnabled(false);
    		((PreferenceScreen)findPreference("pref_digital_abo")).setSummary(R.string.notloggedin_digital);
    	}
    }
    
    //Setup archive preferences
    private void setupArchiefPreferences() {
        // The archive list's values must be integer strings, because the listener parses them with
        // Integer.valueOf. A non-numeric value would throw NumberFormatException.
        final ListPreference listPref = (ListPreference) findPreference("pref_archive");

        listPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
            	Log.e("Settings","Changed: "+preference.getKey()+", value: "+newValue);
                // The new value is mapped back to its display label through findIndexOfValue. For
                // example, a value at index 1 of the values array logs and shows entries[1].
                FirebaseManager.getInstance().logModifReglage("Changement période d'archivage",
                        listPref.getEntries()[listPref.findIndexOfValue(newValue.toString())].toString());
            	// The value is stored as an int through the helper. Returning true also lets the
            	// ListPreference persist its own string value.
            	TWPreferencesHelper.saveIntValue(TWPreferencesActivity.this,Integer.valueOf((String) newValue), preference.getKey());
            	listPref.setSummary(listPref.getEntries()[listPref.findIndexOfValue(newValue.toString())]);
            	return true;
            }

        });
     
        // The initial summary comes from the currently selected entry, so the stored value must
        // match one of the list's values or getEntry returns null.
        listPref.setSummary(listPref.getEntry().toString());
    }

    private void setupPreferredReaderPreferences() {
    }
    
    //Setup font size preferences
    private void setupFontSizePreferences() {
    	// Font size and page quality follow the same pattern: store the parsed int through the
    	// helper, show the chosen label as the summary, and set the starting summary from the
    	// current entry.
    	final ListPreference listPref = (ListPreference) findPreference("pref_fontsize");

        listPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
            	Log.e("Settings","Changed: "+preference.getKey()+", value: "+newValue);
            	TWPreferencesHelper.saveIntValue(TWPreferencesActivity.this,Integer.valueOf((String) newValue), preference.getKey());
            	listPref.setSummary(listPref.getEntries()[listPref.findIndexOfValue(newValue.toString())]);
            	return true;
            }

        });
     
        listPref.setSummary(listPref.getEntry().toString());    	
    	
    	//Set page render quality
        final ListPreference listPref2 = (ListPreference) findPreference("pref_pagequality");

        listPref2.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
            	Log.e("Settings","Changed: "+preference.getKey()+", value: "+newValue);
            	TWPreferencesHelper.saveIntValue(TWPreferencesActivity.this,Integer.valueOf((String) newValue), preference.getKey());
            	listPref2.setSummary(listPref2.getEntries()[listPref2.findIndexOfValue(newValue.toString())]);
            	return true;
            }

        });
     
        listPref2.setSummary(listPref2.getEntry().toString());         
    }


    
    //Set about preferences
    private void updateAboutPreferences() {
        // The title of the device-id entry is replaced with the device's ANDROID_ID value.
        Preference deviceIdPref = findPreference("pref_device_id");
        String android_id = Settings.Secure.getString(this.getContentResolver(),
                Settings.Secure.ANDROID_ID); 
        deviceIdPref.setTitle(android_id);
        
        Preference versionPref = findPreference("pref_about_version");
        // Tapping the version entry builds a feedback email whose body lists the app version, API
        // level, brand, manufacturer, model and product, and opens a chooser to send it.
        versionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        try {
                            Intent emailIntent = new Intent(Intent.ACTION_SEND);
                            emailIntent.setType("text/plain");
                            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@publisher.example"});
                            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, TWPreferencesActivity.this.getResources().getString(R.string.feedback_android));
                            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                            int apiVerion = Build.VERSION.SDK_INT;
                            String message = "Application version: " +
                                    version + "\nAndroid version: "
                                    + apiVerion + "\nBrand: " + android.os.Build.BRAND + "\nManufacturer "+ android.os.Build.MANUFACTURER + "\nModel:" +
                                    android.os.Build.MODEL + "\nProduct: " + android.os.Build.PRODUCT;
                            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                            // The log file is attached only if it exists on disk; otherwise the
                            // email is sent with no attachment.
                            File file = TWUtils.logFile(TWPreferencesActivity.this);
                            if (file.exists()) {
                                Uri uri = Uri.fromFile(file);
                                emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            }
                            startActivity(Intent.createChooser(emailIntent, getString(R.string.send_feedback)));
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                });

        try {
            // The version entry's title is set to the installed versionName; on lookup failure it
            // keeps the title from the XML.
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionPref.setTitle(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Shared by all three message checkboxes. It logs an allow or deny event with the checkbox
     * title, then saves the new boolean under the preference's own key. Returning true lets the
     * checkbox update its state.
     */
    Preference.OnPreferenceChangeListener checkboxChangeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			Log.e("Settings","Changed: "+preference.getKey()+", value: "+newValue);
            FirebaseManager.getInstance().logModifReglage((Boolean) newValue ? "Autoriser les notifications" : "Refuser les notifications",
                    preference.getTitle().toString());
			TWPreferencesHelper.saveBooleanValue(TWPreferencesActivity.this,(Boolean) newValue, preference.getKey());
			return true;
		}
    };
        
    //--------------------------
    // Set messages preferences 
    //--------------------------
    private void updateMessagesPreferences() {
        
    	// The checked state is loaded from TWPreferencesHelper rather than from the checkbox's own
    	// stored value, so the screen shows what the helper holds.
    	CheckBoxPreference nieuwsPref = (CheckBoxPreference) findPreference("news_alert");
    	nieuwsPref.setOnPreferenceChangeListener(checkboxChangeListener);
    	nieuwsPref.setChecked(TWPreferencesHelper.getSettingsBooleanValue(this, "news_alert"));
    	
    	CheckBoxPreference marketingPref = (CheckBoxPreference) findPreference("marketing_alert");
    	marketingPref.setOnPreferenceChangeListener(checkboxChangeListener);
    	marketingPref.setChecked(TWPreferencesHelper.getSettingsBooleanValue(this, "marketing_alert"));
    	
    	CheckBoxPreference serviceCheckBox = (CheckBoxPreference) findPreference("service_alert");
    	serviceCheckBox.setOnPreferenceChangeListener(checkboxChangeListener);
    	serviceCheckBox.setChecked(TWPreferencesHelper.getSettingsBooleanValue(this, "service_alert"));
    	
    	//If we don't have network connection, we disable berichten
        PreferenceCategory preferenceCat = (PreferenceCategory) findPreference("key_category_berichten");
        PreferenceScreen preferenceScb = (PreferenceScreen) findPreference("key_berichten");
    	// Without a network connection, the warning entry is relabelled and all three checkboxes
    	// are disabled. With a connection, the warning entry is removed from its category instead.
    	if (!TWUtils.haveNetworkConnection(this)) {
    		preferenceScb.setTitle(getResources().getString(R.string.nointernet));
    		preferenceScb.setSummary(getResources().getString(R.string.messages_nointernet));
    		serviceCheckBox.setEnabled(false);
    		nieuwsPref.setEnabled(false);
    		marketingPref.setEnabled(false);
    	} else { //WIth active internet connection, we remove no internet connection warning
    		if (preferenceScb != null) {
    			preferenceCat.removePreference(preferenceScb);
    		}
    	}
    	
    }
    
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		// The superclass handles the click, but its result is discarded and false is always
		// returned.
		super.onPreferenceTreeClick(preferenceScreen, preference);
        return false;
    }  
    
    /**
     * Populate the activity with the top-level headers.
     */
    @Override
    public void onBuildHeaders(List<Header> target) {
    	// Honeycomb tablets get the tablet header file; every other device gets the phone header
    	// file.
    	if (TWUtils.isHoneycombTablet(this)) {
    		loadHeadersFromResource(R.xml.preference_headers, target);
    	} else {
    		loadHeadersFromResource(R.xml.preference_phone_headers, target);
    	}

        // When the config disables the newsstand, the first header whose fragment is the newsstand
        // fragment is removed. It is removed after the loop ends so the list is not changed while
        // being iterated.
        if (!TWAppManager.isNewsstandEnabledByConfig(this)){
            PreferenceActivity.Header headerToRemove = null;
            for(PreferenceActivity.Header h : target){
                if (h.fragment != null && h.fragment.equals(TWPreferenceNewsstandFragment.class.getName())){
                    headerToRemove = h;
                    break;
                }
            }

            if (headerToRemove != null){
                target.remove(headerToRemove);
            }
        }

        // Keeps a reference to the built list so that onCreate can find headers by fragment name.
        headers = target;
    }

    @Override
    public void onHeaderClick(Header header, int position) {
        // A null header, or one without a fragment, skips reporting and goes straight to the
        // superclass.
        if (header != null && header.fragment != null) {
            String currentSettingName = "";
            String firebaseEvent = "";
            boolean isBrandClicked = false;

            // Maps the header's fragment class to an analytics name and a Firebase event name.
            // Headers that match none of these keep empty strings.
            if (header.fragment.equals(TWPreferenceAbonnementFragment.class.getCanonicalName())) {
                currentSettingName = "Abonnement";
                firebaseEvent = "Abonnement";
            } else if (header.fragment.equals(TWPreferenceRegioFragment.class.getCanonicalName())) {
                currentSettingName = "Edition";
                firebaseEvent = "Editions";
            } else if (header.fragment.equals(TWPreferenceBrandSelectionFragment.class.getCanonicalName())) {
                currentSettingName = "Brands";
                firebaseEvent = "Brands";
                isBrandClicked = true;
            } else if (header.fragment.equals(TWPreferenceArchiveFragment.class.getCanonicalName())) {
                currentSettingName = "Archives";
                firebaseEvent = "Archives";
            } else if (header.fragment.equals(TWPreferenceMessagesFragment.class.getCanonicalName())) {
                currentSettingName = "Alertes";
                firebaseEvent = "Alertes";
            } else if (header.fragment.equals(TWPreferenceAboutFragment.class.getCanonicalName())) {
                currentSettingName = "Apropos";
                firebaseEvent = "A propos";
            } else if (header.fragment.equals(TWPreferenceFontSizeFragment.class.getCanonicalName())) {
                currentSettingName = "Lisibilite";
                firebaseEvent = "Lisibilite";
            } else if (header.fragment.equals(TWPreferenceNewsstandFragment.class.getCanonicalName())) {
                currentSettingName = "Téléchargement automatique";
                firebaseEvent = "Téléchargement automatique";
            }

            FirebaseManager.getInstance().logScreenSettings(firebaseEvent + "", null);

            // The TW-analytics click is sent only when analytics is present and the header matched
            // a known setting. For example, the region header is sent with the name
            // "Parametres_Edition".
            if (TWAnalyticsManager.getInstance(this).hasAnalytics() && !currentSettingName.equals("")) {
                HashMap<String, Object> analyticsMap = new HashMap<String, Object>();
                analyticsMap.put("tag", "menu");
                analyticsMap.put("name", "Parametres_" + currentSettingName);
                analyticsMap.put("type", "action");

                TWAnalyticsManager.getInstance(this).sendClick(analyticsMap);            //Send click on menu setting on TW-analytics
            }

            // In a multi-brand app, the brand header opens the brand selection activity and
            // returns without opening the brand fragment through the superclass.
            if (TWAppManager.isMultipleBrandProductApp(this)) {
                if (isBrandClicked) {
                    Intent intent = new Intent(this, TWBrandProductSelectionActivity.class);
                    startActivity(intent);
                    return;
                }
            }
        }

        super.onHeaderClick(header, position);
    }

    @Override
    public void startWithFragment(String fragmentName, Bundle args, Fragment resultTo, int resultRequestCode, int titleRes, int shortTitleRes) {
        // The same intent the framework would build is used, with one change: after a direct
        // font-size jump, clear-top is added once and the static flag is reset, so later header
        // launches are unaffected.
        Intent intent = onBuildStartFragmentIntent(fragmentName, args, titleRes, shortTitleRes);
        if (isFontSizeOpenedDirectly) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            isFontSizeOpenedDirectly = false;
        }

        // Without a result fragment the intent is started as a plain activity; otherwise the
        // result is routed back to that fragment with the given request code.
        if (resultTo == null) {
            startActivity(intent);
        } else {
            resultTo.startActivityForResult(intent, resultRequestCode);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
      //Google Analytics Tracking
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
        TWApplication myApp = (TWApplication)this.getApplication();
        // wasInBackground is read before the transition timer is stopped. When it is set, a
        // broadcast on the app's refresh action asks the catalog to refresh.
        if (myApp.wasInBackground)
        {
            //Do specific came-here-from-background code
            Log.d(TAG, "APP WAS IN BACKGROUND!!");

            //Refresh catalog
            Intent in = new Intent();
            in.setAction(TWUtils.actionRefreshFilter(this.getApplicationContext()));
            sendBroadcast(in);
        }

        // The timer started in onPause is stopped here, so moving between the app's own activities
        // is not counted as going to the background.
        myApp.stopActivityTransitionTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        ((TWApplication)this.getApplication()).startActivityTransitionTimer();
    }

    @Override
	protected void onDestroy(){	
		super.onDestroy();
		
		//Sync user subscriptions
		TWUserValidationHelper userValidationHelper = new TWUserValidationHelper(this);
	    // The user's subscription profiles are synced each time the activity is destroyed, so
	    // changes made on these screens are picked up.
	    userValidationHelper.updateUserProfiles();
		
	}
    
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // The Up button just finishes this activity rather than starting a parent
                // activity.
                finish();
                result = true;
                break;
            default:
            	result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
	
	@Override
	public void onBackPressed() {	
		super.onBackPressed();
		
		//Sync user subscriptions
		TWUserValidationHelper userValidationHelper = new TWUserValidationHelper(this);
    	// The same profile sync runs on back press, after the superclass has handled the press.
    	userValidationHelper.updateUserProfiles();
		
	}
    
}

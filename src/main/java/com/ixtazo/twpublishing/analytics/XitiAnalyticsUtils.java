/*
 * Base for analytics subclasses that send page views and clicks through the AT Internet tag
 * library. The constructor reads the subdomain, site id, level2 and empty-value marker from string
 * resources, picking tablet or phone values, and initialises ATTag with them. Subclasses build
 * ATParams using shared helpers that replace blank values with the marker, format regions and
 * dates, add the user's "an"/"ac" parameters and map click-type words to ATParams click types.
 */
package com.ixtazo.twpublishing.analytics;

import android.content.Context;
import android.util.Log;

import com.atinternet.tag.ATParams;
import com.atinternet.tag.ATTag;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public abstract class XitiAnalyticsUtils extends TWBaseAnalytics {
	// the tag for the Log.d methods
	private static final String TAG = XitiAnalyticsUtils.class.getSimpleName();

	/**
	 * Static but reassigned from resources by every initXiti call, so the last initialised
	 * instance sets the marker for all instances.
	 */
	protected static String EMPTY_VALUE = "";

    protected Context mContext;

	// variables for Xiti set up
	protected String SUBDOMAIN = "";
	protected String SITEID = "";
	protected String SUBSITE = ""; // also known as level2

    protected String mUserSubscriptionId;
    protected String mUserType;

	public XitiAnalyticsUtils(Context context) {
		// With a null context nothing is initialised: mContext stays null and the setup strings
		// stay empty.
		if (context != null) {
			Log.d(TAG, "Initializing Xiti Analytics!");
			mContext = context;
			initXiti();
		}
			
	}

	protected void initXiti() {
		// initValues
		SUBDOMAIN = mContext.getString(R.string.xiti_subdomain);
		SITEID = TWUtils.isTablet(mContext) ? mContext.getString(R.string.xiti_site_id_tablet) : mContext.getString(R.string.xiti_site_id_phone);
		SUBSITE = TWUtils.isTablet(mContext) ? mContext.getString(R.string.xiti_level2_tablet) : mContext.getString(R.string.xiti_level2_phone);
		EMPTY_VALUE = mContext.getString(R.string.xiti_empty_value);

		ATTag.init(mContext, SUBDOMAIN, SITEID, SUBSITE);
	}
	
	// This method is in charge to check if the variables are empty to place a empty value strategy
	protected void formalizeEmptyValuesInXitiObject(XitiObject xitiObject) {
		if (xitiObject != null) {
			// getDeclaredFields returns only fields declared on the runtime class, not inherited
			// ones.
			for (Field field : xitiObject.getClass().getDeclaredFields()) {
				// needed to avoid an IllegalAccessException
				field.setAccessible(true);
				try {
					// Null, the text "null" and "" are all replaced by EMPTY_VALUE; a field that
					// is not a String fails the cast and is only logged.
					if (!notNull((String) field.get(xitiObject)) || "".equals((String) field.get(xitiObject))) {
						field.set(xitiObject, EMPTY_VALUE);
					}
				} catch (Exception e) {
					Log.w(TAG, "formalizeEmptyValuesInXitiObject exception: " + e.getMessage());
				}
			}
		}
	}

	protected ATParams getNewTag() {
		return new ATParams();
	}

	public class XitiObject {

	}

	public class XitiClickObject extends XitiObject {
		public String clickName;
		public String clickType;
	}

	public class XitiPageViewObject extends XitiObject {
		public String publicationName;

		public String category;

		public String pageNumber;

		public String date;

		public String articleTitle;

		public String articleReference;

		public String pageReference;

		public String region;

		public String pageViewType;
	}

	/**
	 * Defaults to sending on the calling thread.
	 */
	public void sendClick(HashMap<String, Object> information) {
		sendClick(information, false);
	}

	public abstract void sendClick(HashMap<String, Object> information, boolean newThread);

	public void sendPageView(HashMap<String, Object> information) {
		sendPageView(information, false);
	}

	public abstract void sendPageView(HashMap<String, Object> information, boolean newThread);

	public abstract void defineUser(boolean isSubscriber, String subscribeID, String access);

	/**
	 * @param replicaSection
	 *            screenSection replica section
	 * 
	 * @return the properly formatted string
	 */
	public abstract String mapReplicaSectionToLevel(String replicaSection);

	public abstract String mapReplicaSectionToClickName(String replicaSection);

	public static String formatRegion(String downloadToken, Context context) {
		String returnRegion = downloadToken;

		// determines if we have to strip the Region code out of the download
		// token
		if (!TWAppManager.getRegionPrefix(context).equals("") && downloadToken.startsWith(TWAppManager.getRegionPrefix(context))) {
			returnRegion = downloadToken.split(TWAppManager.getRegionPrefix(context))[1];

		}
		return returnRegion;
	}

	public static String formatDate(Date date, SimpleDateFormat dateFormatter) {
		String formattedDate = "";
		// A null date gives "" rather than failing inside the formatter.
		if (date != null) {
			formattedDate = dateFormatter.format(date);
		}
		return formattedDate;
	}

	public static boolean notNull(String var) {
		// The literal text "null" counts as null too.
		return var != null && !"null".equals(var);
	}
	
	protected void setupAnAcValues(ATParams params) {
		// "an" is added only when the app setting allows it, while "ac" below is always added,
		// using EMPTY_VALUE when there is no user type.
		if (TWAppManager.sendXitiUserRef(mContext)) {
			if (mUserSubscriptionId != null && !mUserSubscriptionId.equals("")) {
				params.put("an", mUserSubscriptionId);
			} else {
				params.put("an", EMPTY_VALUE);
			}	
		}
				
		if (mUserType != null && !mUserType.equals("")) {
			params.put("ac", mUserType);
		} else {
			params.put("ac", EMPTY_VALUE);
		}
	}
	
	protected ATParams.clicType mapInformationValueToClickType(String value) {
		// Matching ignores case, so "Download" and "DOWNLOAD" both give download.
		if (value.equalsIgnoreCase("navigation")) {
			return ATParams.clicType.navigation;
		} else if (value.equalsIgnoreCase("action")) {
			return ATParams.clicType.action;
		} else if (value.equalsIgnoreCase("download")) {
			return ATParams.clicType.download;
		} else if (value.equalsIgnoreCase("exitpage")) {
			return ATParams.clicType.exitPage;
		} else {
			Log.d(TAG, "ERROR: unrecognised clicktype send to TWAnalyticsXITI");
			// Any unrecognised word falls back to the action type.
			return ATParams.clicType.action;
		}
	}

	
}

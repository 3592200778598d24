// Stand-in for the AT Internet (Xiti) tag library, version 1 (com.atinternet.tag), which no registry here
// serves: only the members the app calls. It keeps the set-up values and logs the hits it is given.
package com.atinternet.tag;

import android.content.Context;
import android.util.Log;

public final class ATTag {

	private static final String TAG = "ATTag";

	static String sSubdomain;
	static String sSiteId;
	static String sSubsite;

	private ATTag() {
	}

	public static void init(Context context, String subdomain, String siteId, String subsite) {
		sSubdomain = subdomain;
		sSiteId = siteId;
		sSubsite = subsite;
		Log.d(TAG, "init " + subdomain + " site " + siteId + " level2 " + subsite);
	}
}

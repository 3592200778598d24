// Stand-in for the AT Internet (Xiti) tag library, version 1 (com.atinternet.tag), which no registry here
// serves: only the members the app calls. A hit collects its parameters and xt_sendTag logs it.
package com.atinternet.tag;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class ATParams {

	private static final String TAG = "ATParams";

	public enum clicType {
		navigation, action, download, exitPage
	}

	private final Map<String, String> mParams = new LinkedHashMap<String, String>();

	public void put(String key, String value) {
		mParams.put(key, value);
	}

	public void setPage(String page) {
		mParams.put("p", page);
	}

	public void setLevel2(String level2) {
		mParams.put("s2", level2);
	}

	public void setClic(clicType type) {
		mParams.put("clic", type.name());
	}

	public void xt_sendTag() {
		Log.d(TAG, "xt_sendTag " + ATTag.sSubdomain + " site " + ATTag.sSiteId + " " + mParams);
	}
}

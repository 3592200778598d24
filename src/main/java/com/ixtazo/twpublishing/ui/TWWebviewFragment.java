package com.ixtazo.twpublishing.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A web view in a fragment. The layout webview_fragment declares it; its activity hands it the
 * page through loadUrl.
 */
public class TWWebviewFragment extends Fragment {

	private final static String TAG = "TWWebviewFragment";

	private WebView mWebView;

	/**
	 * A page asked for before the view exists is loaded once it is created.
	 */
	private String mPendingUrl;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mWebView = new WebView(getActivity());
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		// Links open inside this view rather than in a browser.
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return false;
			}
		});
		if (mPendingUrl != null) {
			mWebView.loadUrl(mPendingUrl);
			mPendingUrl = null;
		}
		return mWebView;
	}

	public void loadUrl(String url) {
		Log.d(TAG, "loadUrl " + url);
		if (mWebView != null) {
			mWebView.loadUrl(url);
		} else {
			mPendingUrl = url;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mWebView != null) {
			mWebView.destroy();
			mWebView = null;
		}
	}
}

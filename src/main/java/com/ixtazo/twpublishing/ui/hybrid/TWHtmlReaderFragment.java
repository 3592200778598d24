package com.ixtazo.twpublishing.ui.hybrid;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.ui.to.HtmlFragment;

import java.lang.ref.WeakReference;

/**
 * The HTML5 ("tablet optimised") edition inside the hybrid reader. It is an HtmlFragment opened on the
 * reader page (not the cover) of one content package; moveToPage drives the reader that is showing.
 */
public class TWHtmlReaderFragment extends HtmlFragment {

    private static final String TAG = "TWHtmlReaderFragment";

    private static WeakReference<TWHtmlReaderFragment> sShownReader;

    public static TWHtmlReaderFragment newInsance(long contentPackageId) {
        TWHtmlReaderFragment fragment = new TWHtmlReaderFragment();
        Bundle args = new Bundle();
        args.putBoolean(HTML_SHOW_COVER, false);
        args.putInt(HTML_CONTENTPACKAGE_ID, (int) contentPackageId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Moves the shown HTML5 reader to the page at this index of the edition.
     */
    public static void moveToPage(int position) {
        TWHtmlReaderFragment fragment = (sShownReader != null) ? sShownReader.get() : null;
        View root = (fragment != null) ? fragment.getView() : null;
        if (root == null) {
            Log.w(TAG, "moveToPage " + position + ": no HTML reader shown");
            return;
        }
        WebView webView = (WebView) root.findViewById(R.id.htmlWebview);
        if (webView != null) {
            webView.loadUrl("javascript:app.state.set('currentPage', " + position + ")");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null && args.getInt(HTML_PUBLICATION_ID) == 0 && getActivity() != null) {
            // The reader URL names the edition's main HTML5 publication
            ContentPackagePublication publication = ContentPackageHelper.mainPublicationForContentPackage(args.getInt(HTML_CONTENTPACKAGE_ID),
                    TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized, getActivity());
            if (publication != null) {
                args.putInt(HTML_PUBLICATION_ID, (int) publication.getPublicationID());
            }
        }
        View root = super.onCreateView(inflater, container, savedInstanceState);
        sShownReader = new WeakReference<TWHtmlReaderFragment>(this);
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (sShownReader != null && sShownReader.get() == this) {
            sShownReader = null;
        }
    }
}

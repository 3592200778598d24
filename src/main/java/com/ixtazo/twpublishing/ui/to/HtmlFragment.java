/*
 * Hosts a WebView that runs a local HTML5 newspaper reader, either as a cover page for a content
 * package or as the full reader opened at a publication and optional category. Native-to-page
 * calls go out as javascript: URLs through loadUrl. The page calls back by raising alert()
 * messages, which onJsAlert matches by keyword and routes to the host activity's
 * onHtmlFragmentListener, to analytics or to local helpers. Arguments from newInstance or
 * updateWithArguments fill the package, publication, cover and download-button fields, which
 * choose the index file to load and the cover buttons shown. The host must implement the listener
 * before attach, and onDestroy stops the event executor and destroys the WebView.
 */
package com.ixtazo.twpublishing.ui.to;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.ixtazo.lib.ersdk.elements.EventData;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.analytics.FirebaseManager;
import com.ixtazo.twpublishing.analytics.TWAnalyticsManager;
import com.ixtazo.twpublishing.analytics.TWDreAnalyticsAsync;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.api.TWHomeScreenCoverTypeEnum;
import com.ixtazo.twpublishing.api.TWLoginHelper;
import com.ixtazo.twpublishing.api.model.TWContentItem;
import com.ixtazo.twpublishing.api.model.TWJsonSupplement;
import com.ixtazo.twpublishing.api.model.TWJsonSupplements;
import com.ixtazo.twpublishing.constants.PreferredReaderButtonState;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.helper.TWDownloadFileManager;
import com.ixtazo.twpublishing.model.HtmlLinks;
import com.ixtazo.twpublishing.model.NextgenShareUrl;
import com.ixtazo.twpublishing.share.SharingManager;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HtmlFragment extends Fragment {

    /**
     * CATEGORY and HTML_CATEGORY hold the same key, so either constant reads and writes the same
     * argument.
     */
    public static final String CATEGORY = "category";
    public static String UPDATE_PREFERRED_READER_BUTTON_STATE = "preferred_reader_button_state";
    /**
     * newInstance never puts this key, so it reads as false until a bundle passed to
     * updateWithArguments sets it.
     */
    public static final String HTML_SHOW_DOWNLOAD_BUTTON = "showDownloadButton";
    protected static final String TAG = "HtmlFragment";
    public static final String HTML_CONTENTPACKAGE_ID = "contentpackageId";
    public static final String HTML_PUBLICATION_ID = "publicationId";
    public static final String HTML_SHOW_COVER = "showCover";
    public static final String HTML_CATEGORY = "category";

    private WebView htmlWebview;
    private ProgressDialog mDownloadProgressDialog;

    /**
     * These fields mirror the argument bundle and are refreshed together in updateWithArguments;
     * loadHtmlPage and checkShowReadButton read them.
     */
    private String mCategoryToOpen;
    private boolean mShowCover;
    private int mContentPackageId;
    private int mPublicationId;
    private boolean mShowDownloadButton;
    private ImageButton mButtonClose;
    /**
     * Holds the full-screen view the page hands over in onShowCustomView; mViewVideo is that view,
     * and is null while none is shown.
     */
    private RelativeLayout mViewVideoContainer;
    private View mViewVideo;

    /**
     * Created per instance in the constructor and shut down in onDestroy; sendEventDataToSDK
     * parses event JSON on it instead of on the UI thread.
     */
    private ExecutorService mDreEventExecutor;

    private RelativeLayout mLayoutCoverBottom;
    /**
     * Set in onAttach from the host activity and never cleared here, so the alert dispatch calls
     * it directly without null checks.
     */
    private onHtmlFragmentListener mListener;
    private RelativeLayout mPrefLayout;

    /**
     * The executor is created here rather than in a lifecycle callback, so every instance,
     * including one the framework recreates through this constructor, gets its own.
     */
    public HtmlFragment() {
        // Required empty public constructor
        mDreEventExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * Only the package id, cover flag and publication id go into the bundle; the category and
     * download-button keys are left out and read back as null and false. onCreateView later feeds
     * this bundle to updateWithArguments.
     */
    public static HtmlFragment newInstance(int contentPackageId, boolean showCover, int publicationId) {
        HtmlFragment fragment = new HtmlFragment();
        Bundle args = new Bundle();
        args.putBoolean(HTML_SHOW_COVER, showCover);
        args.putInt(HTML_CONTENTPACKAGE_ID, contentPackageId);
        args.putInt(HTML_PUBLICATION_ID, publicationId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented the callback interface.
        // If not, throws an exception.
        try {
            mListener = (onHtmlFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement onHtmlFragmentListener");
        }

        // The landscape lock applies only to tablets whose cover type is landscape; the portrait
        // check below runs after it, so when both hold the portrait request is the one that stays.
        if (TWAppManager.getHomeScreenCoverType(activity) == TWHomeScreenCoverTypeEnum.LANDSCAPE && TWUtils.isTablet(activity) == true) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        // Force portrait mode for the Nextgen reader if this option is set
        if (TWAppManager.nextgenInPortraiOnly(activity)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.e(TAG, "HTML fragment onDetach!");

        try {
            // Reset the support library's child fragment manager through reflection
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            // The field is left null after detach; if it does not exist or cannot be written, the
            // catch blocks rethrow and detaching fails with a RuntimeException.
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Forwards to the listener's openSettings; it does nothing before the first attach, while
     * mListener is still null.
     */
    void openSlideMenu() {
        if (mListener != null) {
            mListener.openSettings();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        RelativeLayout root = (RelativeLayout) inflater.inflate(R.layout.layout_dsa_to_reader, null);

        Log.e(TAG, "create view HTML");

        mLayoutCoverBottom = (RelativeLayout) root.findViewById(R.id.layoutCoverBottom);

        mViewVideoContainer = (RelativeLayout) root.findViewById(R.id.video_container);
        mButtonClose = (ImageButton) root.findViewById(R.id.button_close);

        htmlWebview = (WebView) root.findViewById(R.id.htmlWebview);
        // JavaScript must be on, because every native-to-page call is a javascript: URL and every
        // page-to-native call arrives as an alert().
        htmlWebview.getSettings().setJavaScriptEnabled(true);
        // No HTTP cache and no app cache, so loads do not reuse cached copies of the reader files.
        htmlWebview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        htmlWebview.getSettings().setAppCacheEnabled(false);
        htmlWebview.getSettings().setPluginState(WebSettings.PluginState.ON);
        htmlWebview.getSettings().setDatabaseEnabled(true);
        htmlWebview.getSettings().setDomStorageEnabled(true);
        // The reader and its assets are loaded from file: URLs in app storage, so file and content
        // access have to stay enabled.
        htmlWebview.getSettings().setAllowFileAccess(true);
        htmlWebview.getSettings().setAllowContentAccess(true);
        htmlWebview.getSettings().setBlockNetworkLoads(false);
        // Databases are kept in this content package's directory; the id is read straight from the
        // arguments because the fields are not filled until updateWithArguments runs below.
        htmlWebview.getSettings().setDatabasePath(TWDownloadFileManager.getHtml5TODirectoryForContentPackageId(getActivity(), getArguments().getInt(HTML_CONTENTPACKAGE_ID)).getAbsolutePath());

        if (TWUtils.hasJellyBean()) {
            // On Jelly Bean and later, file: pages may read other file: URLs but not content from
            // other origins.
            htmlWebview.getSettings().setAllowUniversalAccessFromFileURLs(false);
            htmlWebview.getSettings().setAllowFileAccessFromFileURLs(true);
        }

        htmlWebview.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(TAG, "page finished " + url);
                // Each finished load in cover mode calls onCoverReady, so a host can receive it
                // more than once, for example after updateWithArguments reloads the cover.
                if (mShowCover == true) {
                    mListener.onCoverReady();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d(TAG, "page started " + url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e(TAG, "URL " + url);
                // Returning false lets the WebView follow every link itself instead of handing it
                // to another app.
                return false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.i(TAG, "error code:" + errorCode);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });
        htmlWebview.setWebChromeClient(new WebChromeClient() {
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.d(TAG, "onConsoleMessage " + cm.message());
                // Only messages containing TypeError are also appended to the log file; returning
                // true marks every message as handled.
                if (cm.message() != null && cm.message().contains("TypeError")) {
                    TWUtils.writeLogToFile(cm.message(), getActivity());
                }
                return true;
            }

            @Override
            public void onShowCustomView(View view, final CustomViewCallback callback) {
                // The close button undoes the full-screen display and calls onCustomViewHidden, so
                // the WebView leaves full-screen mode.
                mButtonClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Hide the video views
                            mViewVideoContainer.setVisibility(View.GONE);
                            mViewVideoContainer.removeAllViews();
                            mButtonClose.setVisibility(View.GONE);

                            // Empty this
                            mViewVideo = null;

                            callback.onCustomViewHidden();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                // Clearing first keeps at most one custom view in the container; a null view
                // leaves the container and the close button as they were.
                mViewVideoContainer.removeAllViews();
                if (view != null) {
                    mViewVideo = view;
                    mButtonClose.setVisibility(View.VISIBLE);
                    mViewVideoContainer.addView(mViewVideo);
                    mViewVideoContainer.setVisibility(View.VISIBLE);
                    // Brought to the front so the close button stays above the added view.
                    mButtonClose.bringToFront();
                }
                super.onShowCustomView(view, callback);
            }

            @Override
            public void onHideCustomView() {
                // Runs when the WebView ends full-screen itself and does the same cleanup as the
                // close button, without calling the callback.
                mViewVideoContainer.setVisibility(View.GONE);
                mViewVideoContainer.removeAllViews();
                mButtonClose.setVisibility(View.GONE);
                mViewVideo = null;
                super.onHideCustomView();
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                Log.d(TAG, "onJsAlert " + message);
                // Only alerts from file: pages that carry a message are dispatched; the rest are
                // confirmed at once, so the page's alert() returns and no dialog appears.
                if (url == null || !url.startsWith("file:") || message == null) {
                    result.confirm();
                    return true;
                }
                // Commands are matched by substring, and the first match in this order wins, so a
                // message containing two keywords runs only the earlier branch. Most payloads are
                // JSON objects keyed by the command name, such as {"openUrl":"..."}.
                if (message.contains("ER_newEvent")) {
                    try {
                        JSONObject jsonObjectER_ = new JSONObject(message);
                        // The inner object must carry viewState and eventOrigin; they are parsed
                        // later, off the UI thread.
                        JSONObject jsonObjectER = jsonObjectER_.getJSONObject("ER_newEvent");

                        sendEventDataToSDK(jsonObjectER);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (message.contains("sendSupplementOpenWithPrefix")) {
                    // Takes the text between the first colon and the first closing brace, so
                    // {"sendSupplementOpenWithPrefix":"AB"} yields "AB" with its quotes kept.
                    String prefix = message.substring(message.indexOf(":") + 1, message.indexOf("}"));
                    if (prefix != null) {
                        mListener.showSupplementWithPrefix(prefix);
                    }
                } else if (message.contains("openSupplements")) {
                    mListener.openSupplements();
                } else if (message.contains("getSupplementsNotOpenedValue")) {
                    mListener.getSupplementsNotOpenedValue();
                } else if (message.contains("getSubscriptionReference")) {
                    // The reply goes back later through app.platform.gotEnvironmentData, not as
                    // the alert's return value.
                    sendEnvironmentData();
                } else if (message.contains("updateReaderPreference")) {
                    try {
                        JSONObject object = new JSONObject(message);
                        String readerPreference = object.getString("updateReaderPreference");
                        Log.e(TAG, "readerPreference " + readerPreference);
                        if (readerPreference != null) {
                            TWDownloadHelper.DownloadMode downloadMode;
                            // Any value other than nextgen, in any case, selects PDF mode, which
                            // loadHtmlPage calls replica. The mode's ordinal is stored under
                            // UD_PREFERED_READER and the cover buttons are recomputed for it.
                            if (readerPreference.equalsIgnoreCase("nextgen")) {
                                downloadMode = TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized;
                            } else {
                                downloadMode = TWDownloadHelper.DownloadMode.DownloadModePDF;
                            }
                            TWPreferencesHelper.saveIntValue(getActivity(), downloadMode.ordinal(), "UD_PREFERED_READER");
                            checkShowReadButton();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else if (message.contains("sendLinksToClient")) {
                    Gson gson = new Gson();
                    // Gson maps the whole alert message onto HtmlLinks, so the page's JSON field
                    // names must match that class.
                    HtmlLinks htmlHomeLinks = gson.fromJson(message, HtmlLinks.class);
                    mListener.sendLinksToClient(htmlHomeLinks);
                } else if (message.contains("openSettings")) {
                    mListener.openSettings();
                } else if (message.contains("openArchive")) {
                    // A bare openArchive with no colon opens item 0; otherwise the value under
                    // openArchive must be an int, so {"openArchive":12} opens item 12.
                    if (message.contains(":")) {
                        try {
                            JSONObject object = new JSONObject(message);
                            mListener.openArchive(object.getInt("openArchive"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        mListener.openArchive(0);
                    }

                } else if (message.contains("startDownload")) {
                    // Start the download
                    mListener.startDownload();

                    // Hide the read button
                    showReadButton(false);
                } else if (message.contains("onReady")) {
                    mListener.onReady();
                } else if (message.contains("goBack")) {
                    mListener.goBack();
                } else if (message.contains("shareArticle")) {
                    try {
                        JSONObject object = new JSONObject(message);
                        // Title and url are both required; if either is missing, the JSONException
                        // skips the share.
                        JSONObject shareJsonObject = object.getJSONObject("shareArticle");
                        TWShareObject shareObject = new TWShareObject();
                        shareObject.setTitle(shareJsonObject.getString("title"));
                        shareObject.setUrl(shareJsonObject.getString("url"));
                        mListener.shareArticle(shareObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (message.contains("nextgenSharing")) {
                    try {
                        JSONObject object = new JSONObject(message);
                        JSONObject shareJsonObject = object.getJSONObject("nextgenSharing");
                        TWNextgenShareObject shareObject = new TWNextgenShareObject();
                        // ContentPackageId, PageNumber, PublicationDate, PublicationID and
                        // ContentId are required, and a missing one aborts the share. The four
                        // optional fields below become empty strings when absent or JSON null,
                        // because isNull is true in both cases.
                        shareObject.setContentPackageID(shareJsonObject.getString("ContentPackageId"));
                        shareObject.setPageNumber(shareJsonObject.getString("PageNumber"));
                        shareObject.setPublicationDate(shareJsonObject.getString("PublicationDate"));
                        shareObject.setPublicationID(shareJsonObject.getString("PublicationID"));
                        shareObject.setContentId(shareJsonObject.getString("ContentId"));
                        if (shareJsonObject.isNull("Title") == false) {
                            shareObject.setTitle(shareJsonObject.getString("Title"));
                        } else {
                            shareObject.setTitle("");
                        }

                        if (shareJsonObject.isNull("Introduction") == false) {
                            shareObject.setIntro(shareJsonObject.getString("Introduction"));
                        } else {
                            shareObject.setIntro("");
                        }

                        if (shareJsonObject.isNull("ImageUrl") == false) {
                            shareObject.setImageUrl(shareJsonObject.getString("ImageUrl"));
                        } else {
                            shareObject.setImageUrl("");
                        }

                        if (shareJsonObject.isNull("ImageFileName") == false) {
                            shareObject.setImageFileName(shareJsonObject.getString("ImageFileName"));
                        } else {
                            shareObject.setImageFileName("");
                        }
                        // Nextgen sharing is handled here through startSharing instead of going
                        // through the listener.
                        startSharing(shareObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (message.contains("categoryChanged")) {
                    try {
                        JSONObject object = new JSONObject(message);
                        mListener.categoryChanged(object.getString("categoryChanged"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (message.contains("openUrl")) {
                    try {
                        JSONObject object = new JSONObject(message);
                        mListener.openUrl(object.getString("openUrl"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (message.contains("openImageViewer")) {
                    try {
                        JSONObject jsonObject = new JSONObject(message);
                        // Expects {"openImageViewer":{"images":[...],"index":n}}; each image needs
                        // Id, FileName and Caption, and one bad entry drops the whole request.
                        JSONObject imageViewerJson = jsonObject.getJSONObject("openImageViewer");
                        JSONArray jsonImages = imageViewerJson.getJSONArray("images");
                        int index = imageViewerJson.getInt("index");
                        ArrayList<TWContentItem> contentItemsArray = new ArrayList<>();
                        for (int i = 0; i < jsonImages.length(); i++) {
                            JSONObject jsonImageObject = jsonImages.getJSONObject(i);
                            TWContentItem contentItem = new TWContentItem(jsonImageObject.getLong("Id"));
                            // FileName is relative to this package's content directory, so
                            // FileName a.jpg becomes that directory plus /a.jpg; the caption is
                            // kept as HTML text.
                            contentItem.setFileName(new File(TWDownloadFileManager.getContentDirectoryForContentPackageId(getActivity(), mContentPackageId), jsonImageObject.getString("FileName")).getAbsolutePath());
                            contentItem.setHtmlText(jsonImageObject.getString("Caption"));
                            contentItemsArray.add(contentItem);
                        }
                        mListener.openImageViewer(contentItemsArray, index);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (message.contains("sendGoogleInfo")) {
                    try {
                        if (getActivity() != null) {
                            JSONObject jsonObject = new JSONObject(message);
                            JSONObject googleInfoObject = jsonObject.getJSONObject("sendGoogleInfo");
                            String module = googleInfoObject.optString("module");
                            String pageNumber = googleInfoObject.optString("page");
                            String templatename = googleInfoObject.optString("tempName");
                            // optString returns an empty string for a missing key, so absent
                            // fields leave empty segments in the path below.
                            String title = googleInfoObject.optString("title");

                            String appVersion = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;

                            ContentPackage currentContentPackage = ContentPackageHelper.contentPackageForContentPackageId(mContentPackageId, getActivity());
                            // If the content package lookup returns null, the publication date is
                            // left empty.
                            String publicationDate = currentContentPackage != null ? ContentPackageHelper.getFormattedPubicationDateWithPattern(currentContentPackage.getContentPackagePublicationDate(), "yyyy-MM-dd HH:mm:ss", getActivity()) : "";
                            // The publication name comes from the tablet-optimized main
                            // publication and stays empty when there is none.
                            ContentPackagePublication contentPackagePublication = ContentPackageHelper.mainPublicationForContentPackage(mContentPackageId, TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized, getActivity());
                            String publicationName = "";
                            if (contentPackagePublication != null)
                                publicationName = contentPackagePublication.getPublicationName();

                            // Page view path: /module/appVersion/publicationDate/publicationName/page/template/title
                            String pageViewItem = "/" + module + "/" + appVersion + "/" + publicationDate + "/" + publicationName + "/"
                                    + pageNumber + "/" + templatename + "/" + title;

                            // With module reader, app version X, no package found, publication
                            // Main, page 4, template t1 and title News, the path is
                            // /reader/X//Main/4/t1/News and the custom name is /Main.
                            String customName = publicationDate + "/" + publicationName;

                            AnalyticsUtils.getInstance(getActivity()).trackCustomDimensionWithPageView(pageViewItem, customName);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                } else if (message.contains("sendXiti") && TWAnalyticsManager.getInstance(getActivity()).hasAnalytics()) {
                    try {
                        if (getActivity() != null) {
                            JSONObject jsonObject = new JSONObject(message);
                            JSONObject sendXitiObject = jsonObject.getJSONObject("sendXiti");
                            String eventType = sendXitiObject.optString("eventType");
                            // optJSONObject returns null when properties is absent, so both event
                            // types rely on the page sending it.
                            JSONObject propertiesObject = sendXitiObject.optJSONObject("properties");

                            ContentPackage cp = ContentPackageHelper.contentPackageForContentPackageId(mContentPackageId, getActivity());
                            ContentPackagePublication mainPublication = ContentPackageHelper.mainPublicationForContentPackage(mContentPackageId, TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized, getActivity());
                            HashMap<String, Object> params = new HashMap<String, Object>();
                            if (eventType.equalsIgnoreCase("pageView")) {
                                String pageCategory = propertiesObject.optString("pageCategory");
                                // optInt gives 0 for a missing page number, and the value is sent
                                // as text, so 7 becomes "7".
                                int pageNumber = propertiesObject.optInt("pageNumber");
                                String articleTitle = propertiesObject.optString("articleTitle");

                                // Generate the Xiti page view data map
                                params.put("tag", pageCategory);
                                params.put("pageId", articleTitle);
                                params.put("pageNumber", pageNumber + "");
                                params.put("component", "PAR18H");
                                // The page-view date prefers the main publication's package and
                                // falls back to the package looked up by id; the click branch
                                // below uses only the package looked up by id.
                                params.put("date", mainPublication != null ? mainPublication.getContentPackage().getContentPackagePublicationDate() : cp.getContentPackagePublicationDate());
                                params.put("edition", TWPreferencesHelper.getDownloadToken(getActivity()));
                                // Enqueue the view
                                TWAnalyticsManager.getInstance(getActivity()).sendPageView(params, true);
                            } else if (eventType.equalsIgnoreCase("click")) {
                                String clickAction = propertiesObject.optString("clickAction");
                                int pageNumber = propertiesObject.optInt("pageNumber");
                                String articleTitle = propertiesObject.optString("articleTitle");
                                String clickType = propertiesObject.optString("clickType");

                                // Generate the Xiti click data map
                                params.put("name", clickAction);
                                params.put("type", clickType);
                                params.put("pageId", articleTitle);
                                params.put("pageNumber", pageNumber + "");
                                params.put("edition", TWPreferencesHelper.getDownloadToken(getActivity()));
                                params.put("date", cp.getContentPackagePublicationDate());

                                // Enqueue the click
                                TWAnalyticsManager.getInstance(getActivity()).sendClick(params, true);
                            } else {
                                // A missing eventType reads as an empty string and ends up here.
                                Log.w(TAG, "Unkown XITI event type: \"" + eventType + "\"");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (message.contains("getSupplementList")) {
                    // The reply is sent through app.platform.setSupplementList, the same push made
                    // on every resume.
                    setSupplementList();
                }

                // Every dispatched command, including ones whose JSON parsing failed and was
                // caught, ends here so the page's alert() call returns.
                result.confirm();
                return true;
            }
        });

        // Must run after the WebView and its clients are set, because it loads the page right
        // away; the call below repeats the button refresh that updateWithArguments already did.
        updateWithArguments(getArguments());

        checkShowReadButton();

        return root;
    }

    /**
     * Does nothing while detached. Cover mode loads the shared default reader file with a cover
     * route, while reader mode loads the package's own index with a package route; a missing index
     * is only logged.
     */
    private void loadHtmlPage() {
        Log.d(TAG, "loadHtmlPage contentPackageId " + mContentPackageId + " publicationId " + mPublicationId);

        if (getActivity() != null) {

            if (mShowCover == true) {
                mLayoutCoverBottom.setVisibility(View.VISIBLE);

                String indexUrl = getCoverIndexFileUrl();
                Random randomGenerator = new Random();
                // A random value from 0 to 99 in the query makes successive cover URLs differ.
                int number = randomGenerator.nextInt(100);
                Log.e(TAG, "indexUrl " + indexUrl);
                if (indexUrl != null) {
                    String readerPref = "nextgen";
                    if (TWPreferencesHelper.getPreferedReaderVersion(getActivity()) == TWDownloadHelper.DownloadMode.DownloadModePDF) {
                        readerPref = "replica";
                    }
                    String urlString = "file://" + indexUrl + "?" + number + "#cover/package/" + mContentPackageId + "/pub/" + 123 + "/readerPref/" + readerPref;

                    // Without the download button, the cover is opened in no-download mode
                    if (mShowDownloadButton == false) {
                        urlString = urlString + "/nodownload";
                    }
                    htmlWebview.loadUrl(urlString);
                } else {
                    Log.e(TAG, "invalid html index");
                }

                // The progress dialog is dismissed whenever a cover loads, but the field still
                // holds the dismissed dialog.
                if (mDownloadProgressDialog != null) {
                    mDownloadProgressDialog.dismiss();
                }
            } else {
                String indexUrl = getIndexFileUrl();
                if (indexUrl != null) {
                    String urlString = "file://" + indexUrl + "#package/" + mContentPackageId + "/pub/" + mPublicationId;
                    if (mCategoryToOpen != null) {
                        urlString += ("/category/" + mCategoryToOpen.toLowerCase());
                    }
                    Log.e(TAG, "urlString " + urlString);
                    htmlWebview.loadUrl(urlString);
                } else {
                    Log.e(TAG, "invalid html index");
                }
            }
        }
    }

    /**
     * Picks index.html for devices isHoneycombTablet reports and index_phone.html otherwise, under
     * <package id>/html/ in the HTML5 directory. It returns null when the file is absent, so the
     * caller skips the load.
     */
    private String getIndexFileUrl() {
        File defaultReaderFolder = TWDownloadFileManager.getHtml5TODirectory(getActivity());

        File file;
        if (TWUtils.isHoneycombTablet(getActivity())) {
            file = new File(defaultReaderFolder, "/" + mContentPackageId + "/html/index.html");
        } else {
            file = new File(defaultReaderFolder, "/" + mContentPackageId + "/html/index_phone.html");
        }
        Log.e(TAG, "index url " + file);
        if (file.exists()) {
            return file.getAbsolutePath();
        } else {
            Log.e(TAG, "index does not exist");
            return null;
        }
    }

    /**
     * Returns the default reader file's absolute path without checking that it exists.
     */
    private String getCoverIndexFileUrl() {
        return TWDownloadFileManager.getDefaultReaderHtmlFile(getActivity()).getAbsolutePath();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Missing keys fall back to 0, false and null, and a null bundle keeps the current fields.
     * Either way the page is reloaded and the buttons recomputed, so a new bundle switches the
     * shown package or mode. The view must exist, since loadHtmlPage uses the WebView and cover
     * layout without null checks.
     */
    public void updateWithArguments(Bundle args) {
        if (args != null) {
            mContentPackageId = args.getInt(HTML_CONTENTPACKAGE_ID);
            mPublicationId = args.getInt(HTML_PUBLICATION_ID);
            mShowCover = args.getBoolean(HTML_SHOW_COVER);
            mShowDownloadButton = args.getBoolean(HTML_SHOW_DOWNLOAD_BUTTON);
            mCategoryToOpen = args.getString(CATEGORY);
        }
        loadHtmlPage();
        checkShowReadButton();
    }

    /**
     * Nothing is sent when the package is not found. In cover mode the stored reader preference
     * decides: PDF shows download until the main PDF is downloaded; tablet-optimized shows
     * download until its main publication is downloaded, then shows read only if
     * mShowDownloadButton is set. Other cases hide both. Only the download state reaches the page,
     * because showReadButton only logs.
     */
    private void checkShowReadButton() {
        Log.e(TAG, "mShowDownloadButton " + mShowDownloadButton);


        ContentPackage cp = ContentPackageHelper.contentPackageForContentPackageId(mContentPackageId, getActivity());
        if (cp != null) {
            if (mShowCover == true) {
                TWDownloadHelper.DownloadMode mode = TWPreferencesHelper.getPreferedReaderVersion(getActivity());
                Log.e(TAG, "UPDATE FOR PREF " + mode);
                switch (mode) {

                    case DownloadModePDF:
                        boolean mainPdfDownloaded = ContentPackageHelper.mainPdfPublicationDownloaded(cp, getActivity());
                        Log.d(TAG, "mainPdfDownloaded " + mainPdfDownloaded);
                        if (mainPdfDownloaded) {
                            showReadButton(true);
                            showDownloadButton(false);
                        } else {
                            showDownloadButton(true);
                            showReadButton(false);
                        }
                        break;

                    case DownloadModeTabletOptimized:
                        boolean mainToDownloaded = ContentPackageHelper.mainTOPublicationDownloaded(cp, getActivity());
                        Log.e(TAG, "mainToDownloaded " + mainToDownloaded);
                        if (mainToDownloaded) {
                            boolean showReadButtonOnCover = mShowDownloadButton;
                            showReadButton(showReadButtonOnCover);
                            showDownloadButton(false);
                        } else {
                            showDownloadButton(true);
                            showReadButton(false);
                        }
                        break;
                    default:
                        showReadButton(false);
                        showDownloadButton(false);
                        break;
                }
            } else {
                showReadButton(false);
                showDownloadButton(false);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both pushes are repeated on every resume, so the page gets the current stored download
        // and read state whenever the fragment returns.
        checkShowReadButton();
        setSupplementList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "DESTROY HTML FRAGMENT COVER " + mShowCover + " CP " + mContentPackageId);
        if (mDownloadProgressDialog != null) {
            mDownloadProgressDialog.dismiss();
        }
        // shutdown lets already queued event tasks finish but refuses new ones.
        mDreEventExecutor.shutdown();

        if (htmlWebview != null) {
            htmlWebview.clearCache(true);
            htmlWebview.clearHistory();
            htmlWebview.destroy();
            // The WebView is nulled after destroy, so the null-checked JavaScript senders below
            // become no-ops.
            htmlWebview = null;
        }
    }

    /**
     * When no dialog exists, the call only creates and shows one at 0, so the given value is
     * applied from the next call on.
     */
    public void updateDownloadProgress(int progress) {
        if (mDownloadProgressDialog != null) {
            mDownloadProgressDialog.setProgress(progress);
        } else {
            showDownloadProgress(true);
        }
    }

    /**
     * Unlike the JavaScript senders, this assumes the WebView still exists.
     */
    public void showReader() {
        htmlWebview.setVisibility(View.VISIBLE);
    }

    /**
     * The dialog is built once and reused while it exists: horizontal style, range 0 to 100, not
     * cancelable. Hiding dismisses it and clears the field, so the next show builds a new one.
     */
    public void showDownloadProgress(boolean show) {
        Log.e(TAG, "showDownloadProgress " + show);
        if (show) {
            if (mDownloadProgressDialog == null) {
                mDownloadProgressDialog = new ProgressDialog(getActivity());
                mDownloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mDownloadProgressDialog.setMessage(getActivity().getString(R.string.downloading_newspaper));
                mDownloadProgressDialog.setCancelable(false);
                mDownloadProgressDialog.setProgress(0);
                mDownloadProgressDialog.setMax(100);
            }
            mDownloadProgressDialog.show();
        } else {
            if (mDownloadProgressDialog != null) {
                mDownloadProgressDialog.dismiss();
                mDownloadProgressDialog = null;
            }
        }

    }

    void showDownloadButton(boolean show) {
        // Sends a boolean literal, for example app.platform.downloadButton(true); it is skipped
        // once the WebView is destroyed.
        final String javascriptString = "javascript:app.platform.downloadButton(" + (show ? "true" : "false") + ")";

        Log.e(TAG, "htmlWebview " + htmlWebview + " javascriptString " + javascriptString);

        if (htmlWebview != null) {
            htmlWebview.loadUrl(javascriptString);
        }
    }

    /**
     * Update nextgen button state.
     *
     * @param state: name of a {@link PreferredReaderButtonState} value
     */
    @SuppressLint("DefaultLocale")
    void setDownloadButtonState(String state) {
        PreferredReaderButtonState value = null;
        try {
            // valueOf needs the exact constant name, so case must match; an unknown or null name
            // is logged and nothing is sent.
            value = PreferredReaderButtonState.valueOf(state);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "setDownloadButtonState state value is unacceptable: " + state);
        } catch (NullPointerException e) {
            Log.e(TAG, "setDownloadButtonState state value is null");
        }

        if (value != null) {
            // The constant name is lowercased with the default locale, which the annotation above
            // accepts, and passed as a quoted JavaScript string.
            final String javascriptString = "javascript:app.platform.setReaderPreference('" + value.toString().toLowerCase() + "')";

            Log.d(TAG, "htmlWebview " + htmlWebview + " javascriptString " + javascriptString);

            if (htmlWebview != null) {
                htmlWebview.loadUrl(javascriptString);
            }
        }
    }

    public void clearCover() {
        Log.d(TAG, "DESTROY HTML FRAGMENT COVER " + mShowCover + " CP " + mContentPackageId);
        if (htmlWebview != null) {
            // Replaces the page with about:blank and leaves the WebView usable for a later load.
            htmlWebview.loadUrl("about:blank");
        }
    }

    public void openAtPage(int publicationPageId) {
        // The page maps the publication page id to its own page index before setting currentPage,
        // so id 345 is passed as getIndexOfPage(345).
        final String javascriptString = "javascript:app.state.set('currentPage', app.pages.getIndexOfPage(" + publicationPageId + "))";
        Log.e(TAG, "htmlWebview " + htmlWebview + " javascriptString " + javascriptString);

        if (htmlWebview != null) {
            htmlWebview.loadUrl(javascriptString);
        }
    }

    public void openFirstPage() {
        if (htmlWebview != null) {
            // Sets currentPage to index 0 directly, with no id lookup.
            htmlWebview.loadUrl("javascript:app.state.set('currentPage', 0)");
        }
    }

    public void getSharingInfoForCurrentArticle() {
        // loadUrl returns nothing, so any result from the page has to come back through an alert
        // handled in onJsAlert.
        final String javascriptString = "javascript:app.getSharingInfoForCurrentArticle()";
        Log.e(TAG, "htmlWebview " + htmlWebview + " javascriptString " + javascriptString);
        if (htmlWebview != null) {
            htmlWebview.loadUrl(javascriptString);
        }
    }

    public void setSupplementsNotOpenedValue(int number, boolean showSupplements) {
        // Both values are written as JavaScript literals, so 3 and true give
        // setSupplementsNotOpenedValue(3,true).
        final String javascriptString = "javascript:app.platform.setSupplementsNotOpenedValue(" + number + "," + showSupplements + ")";
        Log.e(TAG, "javascriptString " + javascriptString);
        if (htmlWebview != null) {
            htmlWebview.loadUrl(javascriptString);
        }
    }

    /**
     * Skipped while detached. Each PDF supplement of the package becomes an entry with its title,
     * opened and downloaded flags and a cover path. The Gson array is inserted directly as the
     * JavaScript argument, since a JSON array is also a valid JavaScript literal.
     */
    public void setSupplementList() {
        Context context = getActivity();
        if (context != null) {
            Gson gson = new Gson();
            TWJsonSupplements supplements = new TWJsonSupplements();

            List<ContentPackagePublication> publications = PublicationHelper.getAllPdfSupplementsForContentPackageId(mContentPackageId, context);

            ArrayList<TWJsonSupplement> jsonSupplements = new ArrayList<TWJsonSupplement>();

            for (int i = 0; i < publications.size(); i++) {
                ContentPackagePublication publication = publications.get(i);

                TWJsonSupplement jsonSupplement = new TWJsonSupplement();
                jsonSupplement.setTitle(publication.getPublicationName());
                jsonSupplement.setOpened(publication.getRead());
                jsonSupplement.setDownloaded(publication.getDownloaded());

                Uri downloadPath = Uri.fromFile(TWDownloadFileManager.getSupplementThumbnailPathForTOContentPackagePublication(publication, mContentPackageId, context));
                String coverPathFileName = downloadPath.getLastPathSegment();

                // Only the file name of the real thumbnail path is kept, relative to the reader
                // page, so package 42 with thumbnail s1.jpg gives ../42/thumbnails/s1.jpg.
                jsonSupplement.setCoverPath("../" + mContentPackageId + "/thumbnails/" + coverPathFileName);
                jsonSupplements.add(jsonSupplement);
            }

            supplements.setSupplements(jsonSupplements);
            final String supplementsJsonString = gson.toJson(supplements.getSupplements());
            Log.e(TAG, "supplementsJsonString " + supplementsJsonString);

            final String javascriptString = "javascript:app.platform.setSupplementList(" + supplementsJsonString + ")";
            Log.e(TAG, "javascriptString " + javascriptString);

            if (htmlWebview != null) {
                htmlWebview.loadUrl(javascriptString);
            }
        }
    }


    /**
     * Answers getSubscriptionReference with the two subscription references from the login
     * preferences, the device's ANDROID_ID, a device type and, when the package is found, its
     * publication date. Skipped while detached.
     */
    private void sendEnvironmentData() {
        try {
            if (getActivity() != null) {
                JSONObject object = new JSONObject();
                object.put("SubscriptionReference", TWLoginHelper.getPreference(getActivity(), "SubscriptionReference"));
                object.put("SubscriptionUserReference", TWLoginHelper.getPreference(getActivity(), "SubscriptionUserReference"));

                String deviceReference = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
                object.put("DeviceReference", deviceReference);
                object.put("DeviceType", TWUtils.deviceIdentifier(getActivity()));

                try {
                    // Kept in its own try, so a missing package drops only PublicationDate instead
                    // of the whole reply.
                    ContentPackage contentPackage = ContentPackageHelper.contentPackageForContentPackageId(mContentPackageId, getActivity());
                    object.put("PublicationDate", contentPackage.getContentPackagePublicationDate());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String javascriptURL = "javascript:app.platform.gotEnvironmentData(" + object.toString() + ")";
                Log.d(TAG, "javascriptURL " + javascriptURL);
                // If the WebView is already destroyed, the NullPointerException is caught below
                // and no reply is sent.
                htmlWebview.loadUrl(javascriptURL);
            }

        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Only logs the requested state; no read-button call is sent to the page, so callers here
     * affect the log alone.
     */
    public void showReadButton(boolean show) {
        Log.e(TAG, "showReadButton: " + show);
    }


    /**
     * Does nothing when DRE analytics is off. On the executor thread, Gson maps viewState to
     * EventData and eventOrigin is read. Sending is then posted to the UI thread with source
     * nextgenreader and the current package and publication ids, and the callback keeps the last
     * sent event for resending.
     */
    private void sendEventDataToSDK(final JSONObject jsonObjectER) {
        if (TWDreAnalyticsAsync.isDreAnalyticsEnabled(getActivity())) {

            // The single-thread executor handles the events one at a time, in the order they arrive
            mDreEventExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        Gson gson = new Gson();
                        // A missing viewState or eventOrigin ends the task with a printed
                        // JSONException, and nothing is sent.
                        EventData eventData = gson.fromJson(jsonObjectER.getJSONObject("viewState").toString(), EventData.class);
                        final String eventOrigin = jsonObjectER.getString("eventOrigin");

                        // If the fragment is detached by the time parsing ends, the event is
                        // dropped.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Extend the event data and send it to the SDK
                                    TWDreAnalyticsAsync.extendAndSendNextgenDreEventData(
                                            new TWDreAnalyticsAsync.TWDreAnalyticsAsyncCallback() {
                                                @Override
                                                public void onAnalyticsCallback(EventData event) {
                                                    TWDreAnalyticsAsync.setLastSentUsefulEventDataForResending(event);
                                                }
                                            }, getActivity(), eventOrigin, "nextgenreader", mContentPackageId, mPublicationId, eventData);
                                }
                            });
                        }

                        Log.d("PARSING", "done");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public void onCloseImageViewer() {
        // Sent through app.platform.closeImageViewer and, like the other senders, skipped after
        // the WebView is destroyed.
        final String javascriptString = "javascript:app.platform.closeImageViewer()";
        Log.e(TAG, "htmlWebview " + htmlWebview + " javascriptString " + javascriptString);
        if (htmlWebview != null) {
            htmlWebview.loadUrl(javascriptString);
        }
    }

    /**
     * Builds link and email URLs from the saved NextgenShareUrl; with none saved both stay null
     * and nothing is shared. Sharing also needs enableNextgenSharing, and the content package id
     * must be numeric text for Long.parseLong.
     */
    private void startSharing(TWNextgenShareObject sharingArticleObject) {
        TWNextgenShareObject articleToShare = sharingArticleObject;

        NextgenShareUrl nextgenShareLink = NextgenShareUrl.restore(getActivity().getApplicationContext());

        String facebookUrl = null;
        if (nextgenShareLink != null) {
            facebookUrl = nextgenShareLink.getUrl(sharingArticleObject.getContentPackageID() + "",
                    sharingArticleObject.getPublicationID() + "",
                    sharingArticleObject.getPageNumber() + "",
                    sharingArticleObject.getContentId() + "",
                    sharingArticleObject.getIntro(),
                    sharingArticleObject.getTitle(),
                    sharingArticleObject.getImageUrl());
        }

        String emailUrl = null;
        if (nextgenShareLink != null) {
            emailUrl = nextgenShareLink.getUrlForEmail(sharingArticleObject.getContentPackageID() + "",
                    sharingArticleObject.getPublicationID() + "",
                    sharingArticleObject.getPageNumber() + "",
                    sharingArticleObject.getContentId() + "",
                    sharingArticleObject.getIntro(),
                    sharingArticleObject.getTitle(),
                    sharingArticleObject.getImageUrl());
        }

        // Runs when sharing finishes and records an analytics click for the channel used, if the
        // package exists and analytics is present.
        SharingManager.SharingCallback analyticsCallback = new SharingManager.SharingCallback() {
            @Override
            public void onSharingDone(long contentPackageId, String channel) {
                //analytics
                ContentPackage contentPackage = ContentPackageHelper.contentPackageForContentPackageId(contentPackageId, getActivity().getApplicationContext());
                if ((contentPackage != null) && (TWAnalyticsManager.getInstance(getActivity().getApplicationContext()).hasAnalytics())) {
                    HashMap<String, Object> params = new HashMap<String, Object>();

                    // A share over channel mail is tagged partage::nextgen_mail, with the article
                    // title as its name.
                    params.put("tag", "partage::nextgen_" + channel);
                    params.put("maincategory_clickname_separator", "::");

                    params.put("name", articleToShare.getTitle());
                    params.put("type", "action");

                    params.put("edition", TWPreferencesHelper.getDownloadToken(getActivity().getApplicationContext()));
                    params.put("date", contentPackage.getContentPackagePublicationDate());

                    TWAnalyticsManager.getInstance(getActivity().getApplicationContext()).sendClick(params);
                }
            }
        };

        if ((TWAppManager.enableNextgenSharing(getActivity().getApplicationContext())) && (facebookUrl != null)) {
            SharingManager sharingManager = new SharingManager();
            // The subject is the prefix, app name and title joined as "<prefix> <app> - <title>",
            // and Html.fromHtml strips any markup from it.
            String subject = getString(R.string.share_article_app_name_prefix) + " " + getString(R.string.app_name) + " - " + sharingArticleObject.getTitle();

            // The body is the title and the intro, each followed by two line breaks before
            // conversion, then flattened to plain text.
            String shareEmailHtmlUrl = Html.fromHtml(sharingArticleObject.getTitle() + "<br><br>")
                    + Html.fromHtml(sharingArticleObject.getIntro() + "<br><br>").toString();
            sharingManager.share(getActivity(),
                    Long.parseLong(sharingArticleObject.getContentPackageID()),
                    false,
                    true,
                    facebookUrl,
                    emailUrl,
                    Html.fromHtml(subject).toString(),
                    shareEmailHtmlUrl,
                    analyticsCallback);

            // Logged right after share is called, independent of the analytics callback.
            FirebaseManager.getInstance().logSocialShare();
        }
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface onHtmlFragmentListener {
        void openNextGenReader();

        void openReplicaReader();

        /**
         * Raised by a startDownload alert, just before the read button is hidden.
         */
        void startDownload();

        void openOrDownloadContentPackage(int contentPackageId, boolean download);

        /**
         * Raised by an onReady alert.
         */
        void onReady();

        void sendLinksToClient(HtmlLinks htmlHomeLinks);

        void openSettings();

        void goBack();

        void shareArticle(TWShareObject shareObject);

        void getSupplementsNotOpenedValue();

        void categoryChanged(String string);

        /**
         * Called from onPageFinished, and only in cover mode.
         */
        void onCoverReady();

        void openUrl(String openUrl);

        /**
         * Receives 0 when the alert carries no value.
         */
        void openArchive(int itemId);

        void openSupplements();

        /**
         * Receives the raw text cut from the alert, with its quotes included.
         */
        void showSupplementWithPrefix(String prefix);

        /**
         * Items carry absolute file paths and HTML captions; index is the image to start on, as
         * the page sent it.
         */
        void openImageViewer(ArrayList<TWContentItem> twContentItems, int index);
    }
}

/*
 * Shows a swipeable lightbox of articles, one WebView per article, built by filling an HTML asset
 * template with the article's title, text, images, author, font size and ad banners. onCreate
 * reads the content, publication and page ids from the launching intent, collects the matching
 * page contents into a de-duplicated list, and hands that list to a pager adapter that builds a
 * WebView for each position the pager creates. Selecting a page refreshes the top bar through
 * updateLayout, reports the new page id and sends analytics. The font button and each finished ad
 * download re-render the live WebViews through the adapter's refresh. The two banner strings are
 * static, so every WebView and every later lightbox in the same process renders whatever banners
 * were last fetched.
 */
package com.ixtazo.twpublishing.ui.hybrid;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.analytics.FirebaseManager;
import com.ixtazo.twpublishing.analytics.TWAnalyticsManager;
import com.ixtazo.twpublishing.api.TWAdvertiseHelper;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWSharingTemplateHelper;
import com.ixtazo.twpublishing.api.model.TWContentItem;
import com.ixtazo.twpublishing.component.reader.ReaderAnalytics;
import com.ixtazo.twpublishing.dao.Advertise;
import com.ixtazo.twpublishing.dao.Content;
import com.ixtazo.twpublishing.dao.ContentItem;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.dao.PublicationPageContent;
import com.ixtazo.twpublishing.helper.ContentHelper;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.helper.PublicationPageHelper;
import com.ixtazo.twpublishing.model.ReplicaShareUrl;
import com.ixtazo.twpublishing.model.ShareAlert;
import com.ixtazo.twpublishing.model.SharingTemplate;
import com.ixtazo.twpublishing.share.SharingManager;
import com.ixtazo.twpublishing.ui.TWImageViewerActivity;
import com.ixtazo.twpublishing.ui.TWWebviewActivity;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.FontSizeManager;
import com.ixtazo.twpublishing.utils.HtmlUtils;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;
import com.ixtazo.twpublishing.utils.WordsUtils;
import com.ixtazo.twpublishing.view.TWToast;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TWArticleLightBoxActivity extends FragmentActivity {
    /**
     * Intent extra key. onCreate reads CONTENT_ID as an int but reads the two publication keys
     * below as longs and narrows them to int, so a caller must store each with the matching type
     * or the getter returns its default of 0.
     */
    public static final String CONTENT_ID = "contentID";
    public static final String PUBLICATION_ID = "publicationID";
    public static final String PUBLICATION_PAGE_ID = "publicationPageID";
    public static final int REQUEST_CODE = 501;
    /**
     * Result code set by the enrichment button, together with the current article's CONTENT_ID and
     * PUBLICATION_PAGE_ID extras, just before the lightbox finishes.
     */
    public static final int ENRICHMENT_OPEN = 502;
    protected static final String TAG = "TWArticleLightBoxActivity";

    /**
     * Pager holding one ArticleWebView per article. Its current item is the index into the
     * adapter's list that the top bar, sharing and the enrichment result all read.
     */
    private ViewPager mViewPager;

    private ImageButton btnSharing;
    private ImageButton mBackButton;
    private ImageButton mForwardButton;
    private TextView txtCategory;
    private TextView txtNumberEnrichments;
    private Button btnEnrichment;

    /**
     * Built once in setupViews. The ad callbacks and the font button reach it through
     * refreshAdapter, so it must exist before downloadAdvertise starts.
     */
    private ArticleViewPagerAdapter mAdapter;

    /**
     * Banner markup shared by every ArticleWebView through refreshContent. A null value means no
     * banner has been fetched, and the matching template placeholder is then replaced with an
     * empty string.
     */
    private static String htmlAdTop = null;
    private static String htmlAdBottom = null;

    public void fireTrackerEvent(final String label) {
        // Sends an event with category "ArticlePopup", action "Click", the given label and a value
        // of 0.
        AnalyticsUtils.getInstance(this).trackEvent("ArticlePopup", "Click", label, 0);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with activityStop in onStop so the tracker sees when the lightbox is visible.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    public void onResume() {
        // The application's transition timer is stopped here and started again in onPause, so the
        // pair brackets the time this activity is in the foreground.
        super.onResume();
        ((TWApplication) getApplication()).stopActivityTransitionTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        ((TWApplication) getApplication()).startActivityTransitionTimer();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before setupViews, because every findViewById there depends on
        // it.
        setContentView(R.layout.article_dialog_layout);

        if (!TWUtils.isHoneycombTablet(getApplicationContext()) && TWAppManager.isArticleLightboxOrientationLockedOnPhone(getApplicationContext())) {
            // This choice is replaced by the if/else that follows, which always sets an
            // orientation itself.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        // phones are locked to portrait when the lightbox orientation lock is configured
        if (!TWUtils.isTablet(getApplicationContext()) && TWAppManager.isArticleLightboxOrientationLockedOnPhone(getApplicationContext())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            // making sure user can change to any orientation
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        // One page view is recorded per lightbox opening. Later page swipes are reported through
        // sendAnalytics instead.
        AnalyticsUtils.getInstance(this).trackPageView("ArticlePopup");

        // getExtras() must be non-null here, so the launching intent has to carry extras. A key
        // that is absent simply reads as 0.
        int contentID = getIntent().getExtras().getInt(CONTENT_ID);
        // The publication and page ids are stored as longs by the caller and are cast to int for
        // the helper lookups that follow.
        int publicationID = (int) getIntent().getExtras().getLong(PUBLICATION_ID);
        int pubicationPageID = (int) getIntent().getExtras().getLong(PUBLICATION_PAGE_ID);

        // Views and the adapter are set up before the ad downloads start, so an ad callback that
        // calls refreshAdapter always finds an adapter.
        setupViews(contentID, publicationID, pubicationPageID);

        downloadAdvertise();
    }

    /**
     * Wires the top-bar buttons, builds the ordered list of article contents for the publication,
     * positions the pager on the requested content and fills the top bar once.
     */
    private void setupViews(int contentID, int publicationID, int pubicationPageID) {
        txtCategory = (TextView) findViewById(R.id.txtCategory);
        txtNumberEnrichments = (TextView) findViewById(R.id.txtNumberEnrichments);

        btnEnrichment = (Button) findViewById(R.id.btnEnrichment);
        btnEnrichment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hands the ids of the article currently shown back to the caller, which receives
                // them under the ENRICHMENT_OPEN result code.
                Intent returnIntent = new Intent();
                returnIntent.putExtra(CONTENT_ID, mAdapter.getArticleAt(mViewPager.getCurrentItem()).getContentID());
                returnIntent.putExtra(PUBLICATION_PAGE_ID, mAdapter.getArticleAt(mViewPager.getCurrentItem()).getPublicationPageID());

                setResult(ENRICHMENT_OPEN, returnIntent);
                finish();
            }
        });

        // Stays hidden or shown according to updateLayout, which recomputes its visibility on
        // every page change.
        btnSharing = (ImageButton) findViewById(R.id.buttonShare);
        btnSharing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareArticle();
            }
        });

        ImageButton btn = (ImageButton) findViewById(R.id.buttonFontChange);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cycles through the configured sizes and wraps around. With three sizes and index
                // 2 selected, 2 + 1 = 3 and 3 % 3 = 0, so the smallest size comes next.
                int selectedIndex = FontSizeManager.getSelectedFontIndex(getApplicationContext());
                selectedIndex++;
                selectedIndex = selectedIndex % FontSizeManager.getSizeValues(getApplicationContext()).length;
                FontSizeManager.setAndBroadcastFont(getApplicationContext(), selectedIndex);
                // The template bakes the font size in as pixels, so the live WebViews must be
                // re-rendered before the new size shows.
                refreshAdapter();
            }
        });
        // The button is hidden and takes no space when font sizing in articles is disabled,
        // although its listener stays attached.
        btn.setVisibility(TWAppManager.fontsizeInArticleEnabled(this) ? View.VISIBLE : View.GONE);

        mBackButton = (ImageButton) findViewById(R.id.buttonBack);
        if (TWAppManager.useColorFilterOnDefaultALBNavigationImages(getApplicationContext())) {
            // SRC_IN keeps the icon's alpha shape and replaces its colours with the theme colour.
            mBackButton.setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_IN);
        }
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards the first article. updateLayout also disables this button at index 0, so
                // the check only matters if the button is reached while still enabled.
                if (mViewPager.getCurrentItem() > 0)
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
            }
        });

        mForwardButton = (ImageButton) findViewById(R.id.buttonForward);
        if (TWAppManager.useColorFilterOnDefaultALBNavigationImages(getApplicationContext())) {
            mForwardButton.setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_IN);
        }

        mForwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards the last article. With 4 articles, moving forward is allowed only from
                // indexes 0 to 2.
                if (mViewPager.getCurrentItem() < mAdapter.getCount() - 1)
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
            }
        });

        ImageButton buttonClose = (ImageButton) findViewById(R.id.buttonClose);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The areas beside the article close the lightbox just like the close button does, so a
        // tap outside the content dismisses it.
        LinearLayout leftLayout = (LinearLayout) findViewById(R.id.cliclableLeft);
        leftLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        LinearLayout rightLayout = (LinearLayout) findViewById(R.id.clickableRight);
        rightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // When this flag is true, only the requested page's articles are shown. Otherwise every
        // page of the publication contributes its articles, in page order.
        boolean showArticlesForCurrentPage = TWAppManager.showArticlesForCurrentPageOnly(getApplicationContext());

        List<PublicationPageContent> publicationPageContents = new ArrayList<PublicationPageContent>();
        // The pages come from the helper in the order they should be swiped through, and that
        // order decides each article's pager index.
        List<PublicationPage> PublicationPages = ContentPackageHelper.publicationPagesForPublicationId(publicationID, getApplicationContext());
        for (PublicationPage publicationPage : PublicationPages) {
            if (!showArticlesForCurrentPage || publicationPage.getPublicationPageID() == pubicationPageID) {
                publicationPage.getPagecontent();
                List<PublicationPageContent> list = publicationPage.getPagecontent();
                for (PublicationPageContent ppc : list) {
                    // Duplicates are detected with PublicationPageContent.equals, so the first
                    // occurrence keeps its position and later repeats are dropped.
                    if (!publicationPageContents.contains(ppc)) {
                        publicationPageContents.add(ppc);
                    }
                }
            }
        }

        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        // Selecting a page recomputes the top bar, reports the new page id and sends analytics, in
        // that order, all on the UI thread.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Update current category
                updateLayout();
                // Reports the page that holds the newly selected article, which may differ from
                // the page the lightbox was opened from when all pages are shown.
                updatePage(position);
                sendAnalytics(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Finds the pager index of the requested content. If nothing matches, the counter ends
        // equal to the list size. For example, with 5 entries and no match it ends at 5.
        int currentIndex = 0;
        for (PublicationPageContent ppc : publicationPageContents) {
            if (ppc.getContentID() == contentID) {
                break;
            }
            currentIndex++;
        }

        // The adapter keeps a reference to this list rather than a copy, so the list must not
        // change after this point.
        mAdapter = new ArticleViewPagerAdapter(publicationPageContents);
        mViewPager.setAdapter(mAdapter);
        // Jumps straight to the requested article so the lightbox opens on it rather than on the
        // first entry.
        mViewPager.setCurrentItem(currentIndex);

        // Called directly so the top bar reflects the starting article without waiting for a
        // page-selection callback.
        updateLayout();
    }

    @Override
    public void finish() {
        super.finish();
        // Applies the slide-down exit animation on every exit path, including the enrichment
        // result and the close taps.
        overridePendingTransition(0, R.anim.slide_out_down);
    }

    /**
     * Updates category and buttons on top bar
     */
    private void updateLayout() {
        // Retrieve the text item currently displayed
        int currentContentID = mAdapter.getArticleAt(mViewPager.getCurrentItem()).getContentID();

        // Resolves the article's page, its publication and, when the publication exists, its
        // content package. Only the category, button and enrichment updates below use the page.
        PublicationPageContent publicationPageContent = mAdapter.getArticleAt(mViewPager.getCurrentItem());
        PublicationPage publicationPage = PublicationPageHelper.getPublicationPageForId(publicationPageContent.getPublicationPageID(), getApplicationContext());
        ContentPackagePublication publication = PublicationHelper.publicationForPublicationId(publicationPage.getPublicationID(), getApplicationContext());
        ContentPackage contentPackage = publication != null ? ContentPackageHelper.contentPackageForContentPackageId(publication.getContentPackageID(), this) : null;

        ContentItem textContentItem = ContentHelper.getTextContentItem(publicationPageContent.getContentID(), getApplicationContext());

        // Firebase logging needs the package's publication date, so the screen event is sent only
        // when a package was found.
        if (contentPackage != null) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            String date = formatter.format(contentPackage.getContentPackagePublicationDate());
            // The word count is the sum over the title, the intro and the body, each converted
            // from HTML to plain text first. For example, 6 + 24 + 410 gives "440".
            int totalTexteWords = WordsUtils.getNumberOfWords(HtmlUtils.fromHtml(textContentItem.getTitle()).toString()) + WordsUtils.getNumberOfWords(HtmlUtils.fromHtml(textContentItem.getIntroText()).toString()) + WordsUtils.getNumberOfWords(HtmlUtils.fromHtml(textContentItem.getHtmlText()).toString());
            FirebaseManager.getInstance().logScreenArticleJN(textContentItem.getTitle().toString(), date, "" + totalTexteWords, textContentItem.getAuthor(), publication.getPublicationName());
        }

        txtCategory.setText(publicationPage.getPageCategory());
        // Back and forward are disabled and drawn at half opacity at the ends of the list. With 3
        // articles at index 2, forward is disabled with alpha 0.5 while back stays fully opaque.
        mBackButton.setEnabled(mViewPager.getCurrentItem() > 0);
        mBackButton.setAlpha(mViewPager.getCurrentItem() > 0 ? 1.0f : 0.5f);
        mForwardButton.setEnabled(mViewPager.getCurrentItem() < mAdapter.getCount() - 1);
        mForwardButton.setAlpha(mViewPager.getCurrentItem() < mAdapter.getCount() - 1 ? 1.0f : 0.5f);

        if (TWAppManager.isReplicaEnrichmentAvailable(getApplicationContext()) == false) {
            // Enrichment not available
            btnEnrichment.setVisibility(View.GONE);
            txtNumberEnrichments.setVisibility(View.GONE);
        } else {
            // When enrichment is enabled, the button and its count are shown only if the current
            // article has at least one extra content item.
            List<ContentItem> mExtraContentItems = PublicationPageHelper.getExtraContentItemsForContentID(currentContentID, null, this, publicationPageContent.getPublicationPageID());
            if (mExtraContentItems != null && mExtraContentItems.size() > 0) {
                btnEnrichment.setVisibility(View.VISIBLE);
                txtNumberEnrichments.setVisibility(View.VISIBLE);
                txtNumberEnrichments.setText("" + mExtraContentItems.size());

                // Compares every item's type with the first item's type. Both image/url and
                // ContentItemImageEnrichment count as images, so [image/url,
                // ContentItemImageEnrichment] is not mixed, while [image/url, video/url] is mixed.
                boolean isMix = false;
                String type = mExtraContentItems.get(0).getContentType();
                for (int i = 0; i < mExtraContentItems.size(); i++) {
                    String currType = mExtraContentItems.get(i).getContentType();
                    // different type
                    if (type.equalsIgnoreCase(currType) == false) {
                        // imageurl and imgref are both images
                        if ("image/url".equalsIgnoreCase(currType) || "ContentItemImageEnrichment".equalsIgnoreCase(currType)) {
                            // The skip applies only when both the first type and the current type
                            // are image kinds. Any other pair of differing types marks the list as
                            // mixed and stops the loop.
                            if ("image/url".equalsIgnoreCase(type) || "ContentItemImageEnrichment".equalsIgnoreCase(type)) {
                                continue;
                            }

                        }
                        isMix = true;
                        break;
                    }
                }
                if (isMix) {
                    // A mixed list gets the generic plus icon, whatever the types are.
                    btnEnrichment.setBackgroundDrawable(getResources().getDrawable(R.drawable.enrichment_plus));
                } else {
                    // A uniform list picks its icon by type. A type outside these three leaves the
                    // button's background as it was before.
                    if (type.equalsIgnoreCase("image/url") || type.equalsIgnoreCase("ContentItemImageEnrichment")) {
                        btnEnrichment.setBackgroundDrawable(getResources().getDrawable(R.drawable.enrichment_image));
                    } else if (type.equalsIgnoreCase("video/url")) {
                        btnEnrichment.setBackgroundDrawable(getResources().getDrawable(R.drawable.enrichment_video));
                    } else if (type.equalsIgnoreCase("ad/url")) {
                        btnEnrichment.setBackgroundDrawable(getResources().getDrawable(R.drawable.enrichment_link));
                    }
                }
            } else {
                btnEnrichment.setVisibility(View.GONE);
                txtNumberEnrichments.setVisibility(View.GONE);
            }
        }
        // The share-URL content item keeps its link in its title field, and shareArticle reads it
        // the same way.
        ContentItem shareContentItem = ContentHelper.getShareUrlContentItem(currentContentID, getApplicationContext());
        ReplicaShareUrl replicaShareUrl = ReplicaShareUrl.restore(getApplicationContext());
        // Sharing is offered when replica sharing is enabled, allowed and has a non-empty stored
        // description, or independently when the article has a non-empty share-URL title.
        if ((TWAppManager.shareInArticleEnabled(this) && TWAppManager.allowReplicaUrl(getApplicationContext()) && (replicaShareUrl != null && replicaShareUrl.Description != null && replicaShareUrl.Description.length() > 0)) || (shareContentItem != null && shareContentItem.getTitle() != null && !shareContentItem.getTitle().equals(""))) {
            btnSharing.setVisibility(View.VISIBLE);
        } else {
            btnSharing.setVisibility(View.GONE);
        }

    }

    /**
     * Passes the page id of the article at the given position to
     * TWHybridReaderFragment.broadcastUpdatePage.
     */
    private void updatePage(int page) {
        PublicationPageContent publicationPageContent = mAdapter.getArticleAt(page);
        long newPageID = publicationPageContent.getPublicationPageID();
        TWHybridReaderFragment.broadcastUpdatePage(this, newPageID);
    }

    /**
     * WebView for one article. Because it is a static nested class, the only activity state it
     * reads is the static banner fields and constants.
     */
    private static class ArticleWebView extends WebView {
        private Content mContent;
        private ContentItem mContentItem;
        private PublicationPage mPublicationPage;
        private PublicationPageContent mPublicationPageContent;
        private ContentPackagePublication mPublication;
        /**
         * Image items of the article. Their list order decides the index written into the template
         * JSON, which also becomes the index that a JavaScript tap reports back.
         */
        private List<ContentItem> mContentItemImages;

        /**
         * Delays and de-duplicates launches of the fullscreen image viewer. The adapter clears it
         * in destroyItem so a pending launch is dropped along with the view.
         */
        private Handler mHandler;

        public ArticleWebView(Context context, PublicationPageContent publicationPageContent) {
            super(context);

            // mHandler is assigned after init. It is first used from a JavaScript alert, and that
            // can only arrive after the page posted to the UI thread by refreshContent has loaded,
            // which happens after this constructor returns.
            init(publicationPageContent);

            mHandler = new Handler();
        }

        public void init(PublicationPageContent publicationPageContent) {
            // Loads the article's models synchronously from the helpers. The content must exist,
            // because its id is read on the next line.
            mContent = ContentHelper.getContentForContentID(publicationPageContent.getContentID(), getContext());
            mContentItem = ContentHelper.getTextContentItem((int) mContent.getContentID(), getContext());
            mPublicationPage = PublicationPageHelper.getPublicationPageForId(publicationPageContent.getPublicationPageID(), getContext());
            mContentItemImages = ContentHelper.getImageContentItems(publicationPageContent.getContentID(), getContext());
            mPublication = PublicationHelper.publicationForPublicationId(publicationPageContent.getPublicationID(), getContext());
            mPublicationPageContent = publicationPageContent;

            // JavaScript is required by the template, whose script sends the touch and image-index
            // messages through alerts.
            getSettings().setJavaScriptEnabled(true);

            setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Log.d(TAG, "ARTICLE DETAIL " + url);
                    boolean browserLaunched = false;
                    if (TWUtils.haveNetworkConnection(getContext())) {
                        Intent webviewIntent = new Intent(getContext(), TWWebviewActivity.class);
                        webviewIntent.putExtra(TWWebviewActivity.WEB_URL, url);
                        // NEW_TASK is set because the view's context is used to start the
                        // activity.
                        webviewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getContext().startActivity(webviewIntent);
                        browserLaunched = true;
                    } else {
                        browserLaunched = false;
                    }
                    return browserLaunched;
                }
            });

            // Uses JavaScript alerts as a message channel. "touchStart" stops the pager from
            // intercepting touches, so gestures inside the page are not taken as page swipes. Any
            // other message except "touchMove" hands touches back to the pager after 300 ms and
            // may be treated as a tap on an image.
            setWebChromeClient(new WebChromeClient() {

                // Time of the last "touchStart" message. It stays 0 until the first one arrives,
                // so an early index message gives a very large interval and is not treated as a
                // tap.
                long touchStartTimestamp;

                @Override
                public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

                    Log.d(TAG, "message " + message);

                    if ("touchStart".equals(message)) {
                        touchStartTimestamp = System.currentTimeMillis();
                        Log.d(TWArticleLightBoxActivity.class.getSimpleName(), "touch start " + message);
                        getParent().requestDisallowInterceptTouchEvent(true);
                        // Confirming the JsResult releases the script waiting on the alert.
                        // Returning true below means no dialog is shown for any message.
                        result.confirm();
                    } else if ("touchMove".equals(message)) {
                        Log.d(TWArticleLightBoxActivity.class.getSimpleName(), "touch end " + message);
                        result.confirm();
                    } else {
                        result.confirm();
                        // The 300 ms delay keeps the pager from intercepting until shortly after
                        // the touch sequence ends.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getParent().requestDisallowInterceptTouchEvent(false);
                            }
                        }, 300);

                        Log.d(TWArticleLightBoxActivity.class.getSimpleName(), "touch time =" + (System.currentTimeMillis() - touchStartTimestamp));
                        // A tap is a message that arrives less than 150 ms after touchStart. For
                        // example, touchStart at 1000 ms and "2" at 1120 ms gives 120 ms, which
                        // opens the viewer at image 2, while "2" at 1200 ms is ignored.
                        if ((System.currentTimeMillis() - touchStartTimestamp) < 150) {
                            try {
                                openFullscreenImageViewer(Integer.valueOf(message), publicationPageContent);
                            } catch (NumberFormatException e) {
                                Log.w(TAG, "alert is not an image index: " + message);
                            }
                        }
                    }

                    return true;
                }

            });

            refreshContent();
        }

        public void refreshContent() {
            // Builds the page off the UI thread because the template is read from a file, then
            // posts only the final loadData call back to the view's thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String path = "article/articleTemplate.html";
                        // Tablets get their own template. The same placeholders are replaced in
                        // either template.
                        if (TWUtils.isTablet(getContext())) {
                            path = "article/articleTemplate_tablet.html";
                        }
                        String template = TWUtils.loadFile(path, false, getContext());

                        // The image slider appears only when PDF article images are enabled and
                        // the article has at least one image. Otherwise the @PHOTOHIDDEN@ branch
                        // below hides it with an inline style.
                        if (TWAppManager.pdfArticleImagesAvailable(getContext()) && mContentItemImages.size() != 0) {
                            template = template.replace("@PHOTOHIDDEN@", "");

                            JSONArray json = new JSONArray();
                            StringBuilder indicatorsHTML = new StringBuilder(100);

                            for (ContentItem contentItem : mContentItemImages) {
                                JSONObject image = new JSONObject();
                                try {
                                    // Each image entry carries a file path, its position in
                                    // mContentItemImages, and the item's HTML text as the caption.
                                    image.put("url", ContentHelper.filePathForContentItemId(mPublicationPageContent.getPublicationID(), (int) contentItem.getContentItemId(), getContext()));
                                    image.put("index", mContentItemImages.indexOf(contentItem));
                                    image.put("caption", contentItem.getHtmlText());

                                    json.put(image);

                                } catch (JSONException e) {
                                    // An entry that fails to build is skipped in the JSON, but its
                                    // indicator span below is still appended.
                                    e.printStackTrace();
                                }

                                // One empty span per image serves as a slider indicator.
                                indicatorsHTML.append("<span></span>");
                            }

                            template = template.replace("@IMAGES@", json.toString());

                            // Indicators only make sense with two or more images. For example, 3
                            // images give three spans, while 1 image gives an empty string.
                            if (mContentItemImages.size() > 1) {
                                template = template.replace("@INDICATORS@", indicatorsHTML.toString());
                            } else {
                                template = template.replace("@INDICATORS@", "");
                            }
                        } else {
                            template = template.replace("@PHOTOHIDDEN@", "style=\"display: none;\"");
                            // With no images, the script still receives a JSON value, an empty
                            // object, in place of the array.
                            template = template.replace("@IMAGES@", "{}");
                        }

                        String title = mContentItem.getTitle();
                        String subtitle = mContentItem.getSubTitle();
                        String introduction = mContentItem.getIntroText();
                        int fontSize = FontSizeManager.getSelectedFontSize(getContext());

                        // The selected size goes into the template as CSS pixels. For example, 16
                        // becomes "16px".
                        template = template.replace("@FONTSIZE@", fontSize + "px");

                        // String.replace substitutes every occurrence of a placeholder. A null or
                        // empty value becomes an empty string so no placeholder text is left in
                        // the page.
                        if (title != null && title.length() > 0) {
                            template = template.replace("@TITLE@", title);
                        } else {
                            template = template.replace("@TITLE@", "");
                        }

                        if (subtitle != null && subtitle.length() > 0) {
                            template = template.replace("@SUBTITLE@", subtitle);
                        } else {
                            template = template.replace("@SUBTITLE@", "");
                        }

                        if (introduction != null && introduction.length() > 0) {
                            template = template.replace("@INTRODUCTION@", introduction);
                        } else {
                            template = template.replace("@INTRODUCTION@", "");
                        }

                        String text = mContentItem.getHtmlText();
                        if (text != null && text.length() > 0) {
                            // Only these exact upper-case escaped bold markers are removed from
                            // the body before it goes into the template.
                            text = text.replace("&lt;B&gt;", "");
                            text = text.replace("&lt;/B&gt;", "");
                            template = template.replace("@TEXT@", text);
                        } else {
                            template = template.replace("@TEXT@", "");
                        }

                        // An author from the dedicated author item wins. The text item's author is
                        // used only when that item or its author is null.
                        ContentItem authorContentItem = ContentHelper.getAuthorContentItem(mContentItem.getContentID().intValue(), getContext());
                        String author;
                        if (authorContentItem != null && authorContentItem.getAuthor() != null) {
                            author = authorContentItem.getAuthor();
                        } else {
                            author = mContentItem.getAuthor();
                        }

                        if (author != null && !author.isEmpty()) {
                            template = template.replace("@AUTHOR@", author);
                        } else {
                            template = template.replace("@AUTHOR@", "");
                        }

                        // The banners are read when the page renders, so a page built before a
                        // download finishes gets an empty slot until the ad callback refreshes it.
                        if (htmlAdBottom != null) {
                            template = template.replace("@BANNERBOTTOM@", htmlAdBottom);
                        } else {
                            template = template.replace("@BANNERBOTTOM@", "");
                        }

                        if (htmlAdTop != null) {
                            template = template.replace("@BANNERTOP@", htmlAdTop);
                        } else {
                            template = template.replace("@BANNERTOP@", "");
                        }

                        final String finalContent = template;

                        // WebView calls have to run on the UI thread, so the load is posted from
                        // this worker thread.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                // The base URL points into the assets' article folder so relative
                                // references in the template resolve against the bundled files.
                                loadDataWithBaseURL("file:///android_asset/article/", finalContent, "text/html", "UTF-8", null);
                            }
                        });
                    } catch (IOException e) {
                        // If the template cannot be read, nothing is loaded and the WebView keeps
                        // whatever it showed before.
                        e.printStackTrace();
                    }
                }
            }).start();
        }

        /**
         * Opens the image viewer on the given image index with every image of the article, after a
         * 100 ms delay.
         */
        private void openFullscreenImageViewer(final int position, final PublicationPageContent publicationPageContent) {
            AnalyticsUtils.getInstance(getContext()).trackEvent("ArticlePopup", "Click", "ImageFullscreen", 0);
            // Clearing pending messages before posting means several taps within 100 ms lead to a
            // single launch.
            mHandler.removeCallbacksAndMessages(null); // We remove all messages to avoid multiple clicks
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The images are queried again at launch time rather than reusing
                    // mContentItemImages, and the launch is skipped if the query returns null.
                    List<ContentItem> contentItem = ContentHelper.getImageContentItems(publicationPageContent.getContentID(), getContext());

                    if (contentItem != null) {
                        ArrayList<TWContentItem> contentItemsArray = new ArrayList<TWContentItem>();

                        for (ContentItem item : contentItem) {
                            Log.d(TAG, "html text " + item.getHtmlText());

                            TWContentItem newItem = new TWContentItem(item.getContentItemId());
                            // Each item is re-typed as "ContentItemImage" and given an absolute
                            // file path, so the viewer receives local image files along with their
                            // captions.
                            newItem.setContentType("ContentItemImage");
                            newItem.setContentItemPath(ContentHelper.filePathForContentItemId(publicationPageContent.getPublicationID(), (int) item.getContentItemId(), getContext()).getAbsolutePath());
                            newItem.setHtmlText(item.getHtmlText());

                            contentItemsArray.add(newItem);
                        }
                        Intent intent = new Intent(getContext(), TWImageViewerActivity.class);
                        intent.putExtra("images", contentItemsArray);
                        intent.putExtra("from_pdf", true);
                        // open_index is the position reported by the template, which matches the
                        // order of the list built above as long as the image query returns the
                        // same order.
                        intent.putExtra("open_index", position);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getContext().startActivity(intent);
                    }
                }
            }, 100);
        }
    }

    /**
     * Creates an ArticleWebView for each position the pager asks for and destroys it when that
     * position is released.
     */
    private class ArticleViewPagerAdapter extends PagerAdapter {

        private List<PublicationPageContent> mPublicationPageContents;

        /**
         * Live WebViews keyed by pager position. It holds only the positions that are currently
         * instantiated, and refresh re-renders them.
         */
        private LinkedHashMap<Integer, ArticleWebView> mWebViews;

        public ArticleViewPagerAdapter(List<PublicationPageContent> publicationPageContents) {
            super();

            mPublicationPageContents = publicationPageContents;

            mWebViews = new LinkedHashMap<Integer, ArticleWebView>();
        }

        public PublicationPageContent getArticleAt(int index) {
            // An index at or past the end of the list, or a null list, yields null.
            if (mPublicationPageContents != null && index < mPublicationPageContents.size()) {
                return mPublicationPageContents.get(index);
            }

            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A new WebView is built on every instantiate, so a page scrolled back into range
            // renders again from the template.
            ArticleWebView webView = new ArticleWebView(container.getContext(), getArticleAt(position));
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            webView.setLayoutParams(params);

            container.addView(webView);
            // Registered so font and ad refreshes can reach this view while it stays instantiated.
            mWebViews.put(position, webView);

            return webView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;

            // The view leaves the map before it is destroyed, so a later refresh never touches a
            // destroyed WebView.
            mWebViews.remove(position);
            container.removeView(view);
            ((ArticleWebView) view).mHandler.removeCallbacksAndMessages(null);
            ((ArticleWebView) view).destroy();
        }

        @Override
        public int getCount() {
            return mPublicationPageContents != null ? mPublicationPageContents.size() : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The object returned by instantiateItem is the WebView itself, so identity is enough
            // to match it.
            return view == object;
        }

        /**
         * The current position is expected to be instantiated, because the map lookup is used
         * without a check.
         */
        public void refresh(final int currentPage) {
            final ArticleWebView currentView = mWebViews.get(currentPage);

            // The visible article is re-rendered first, and its neighbours follow 300 ms later.
            currentView.refreshContent();

            Handler delayedHandler = new Handler();
            delayedHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Iterates over the positions that are live when the delayed task runs. For
                    // example, with pages 2, 3 and 4 live and 3 current, page 3 renders at once
                    // and pages 2 and 4 render after the delay.
                    for (int i : mWebViews.keySet()) {
                        ArticleWebView webView = mWebViews.get(i);
                        if (i == currentPage)
                            continue; // This article was already refreshed
                        webView.refreshContent();
                    }
                }
            }, 300);
        }
    }

    private void refreshAdapter() {
        // Re-renders around whichever article is showing, so font changes and new banners appear
        // without recreating the pager.
        mAdapter.refresh(mViewPager.getCurrentItem());
    }

    /**
     * Shares the current article. A replica URL is used when it is allowed and can be built,
     * otherwise a server sharing template is filled from the article's share URL, and nothing
     * happens when neither is available.
     */
    public void shareArticle() {
        PublicationPageContent mPublicationPageContent = null;
        PublicationPage mPublicationPage = null;
        ContentPackagePublication mPublication = null;

        // Resolves the same page, publication and text item that the top bar uses for the current
        // article.
        mPublicationPageContent = mAdapter.getArticleAt(mViewPager.getCurrentItem());
        mPublicationPage = PublicationPageHelper.getPublicationPageForId(mPublicationPageContent.getPublicationPageID(), getApplicationContext());
        mPublication = PublicationHelper.publicationForPublicationId(mPublicationPageContent.getPublicationID(), getApplicationContext());
        // Get content item
        final ContentItem contentItem = ContentHelper.getTextContentItem(mPublicationPageContent.getContentID(), getApplicationContext());
        // Build pdf url
        ReplicaShareUrl replicaShareUrl = ReplicaShareUrl.restore(getApplicationContext());
        // The replica URLs can be built only when replica settings are stored and the publication
        // exists. Otherwise both stay null.
        String pdfUrl = null;
        if (replicaShareUrl != null && mPublication != null) {
            pdfUrl = replicaShareUrl.getUrl(
                    mPublication.getContentPackageID() + "",
                    mPublication.getPublicationID() + "",
                    mPublicationPage.getPageNumber() + "",
                    mPublicationPageContent.getContentID() + "",
                    contentItem.getIntroText(),
                    contentItem.getTitle(),
                    mPublicationPageContent.getPublicationPageID() + "");
        }

        // Built from the same arguments as pdfUrl but for the email channel, and passed to the
        // share call alongside it.
        String pdfUrlForEmail = null;
        if (replicaShareUrl != null && mPublication != null) {
            pdfUrlForEmail = replicaShareUrl.getUrlForEmail(
                    mPublication.getContentPackageID() + "",
                    mPublication.getPublicationID() + "",
                    mPublicationPage.getPageNumber() + "",
                    mPublicationPageContent.getContentID() + "",
                    contentItem.getIntroText(),
                    contentItem.getTitle(),
                    mPublicationPageContent.getPublicationPageID() + "");
        }

        ContentItem shareContentItem = ContentHelper.getShareUrlContentItem(mPublicationPageContent.getContentID(), getApplicationContext());
        // Null when the article has no share-URL item. Together with pdfUrl, it decides which
        // sharing path below runs.
        String contentUrl = null;
        if (shareContentItem != null) {
            contentUrl = shareContentItem.getTitle();
        }

        // After a share completes, a click is sent with the tag "partage::lightbox_" plus the
        // channel name, for example "partage::lightbox_mail", but only if the package exists and
        // analytics are configured.
        SharingManager.SharingCallback sharingCallback = new SharingManager.SharingCallback() {
            @Override
            public void onSharingDone(final long contentPackageID, String chanelName) {
                ContentPackage cp = ContentPackageHelper.contentPackageForContentPackageId(contentPackageID, getApplicationContext());
                if (cp != null && TWAnalyticsManager.getInstance(getApplicationContext()).hasAnalytics()) {
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("tag", "partage::lightbox_" + chanelName);
                    params.put("maincategory_clickname_separator", "::");
                    params.put("name", contentItem.getTitle());
                    params.put("type", "action");
                    params.put("edition", TWPreferencesHelper.getDownloadToken(getApplicationContext()));
                    params.put("date", cp.getContentPackagePublicationDate());

                    TWAnalyticsManager.getInstance(getApplicationContext()).sendClick(params);
                }
            }
        };

        // The replica path needs both the permission and a built URL. Its share text is the title
        // and the intro converted from HTML, each followed by a blank line.
        if (TWAppManager.allowReplicaUrl(getApplicationContext()) && pdfUrl != null) {
            if (mPublication != null) {
                SharingManager sharingManager = new SharingManager();

                // The title is assembled as prefix, app name, " - " and the article title, and is
                // converted from HTML before sharing.
                String title = getString(R.string.share_article_app_name_prefix) + " " + getString(R.string.app_name) + " - " + contentItem.getTitle();
                String text = Html.fromHtml(contentItem.getTitle() + "<br><br>") + "" + Html.fromHtml(contentItem.getIntroText() + "<br><br>").toString();
                sharingManager.share(this, mPublication.getContentPackageID(), false, true, pdfUrl, pdfUrlForEmail, Html.fromHtml(title).toString(), text, sharingCallback);
                FirebaseManager.getInstance().logSocialShare();
            } else {
                // pdfUrl is built only when a publication exists, so this line only runs if that
                // invariant changes.
                log(TAG, "sharing is not possible, publication is null");
            }
        } else if (contentUrl != null) {

            // Building share alert object
            final ShareAlert alert = new ShareAlert();
            // Populates the alert from which the sharing template produces its message. The
            // replica URL takes precedence over the share URL whenever one was built.
            ShareAlert.ShareArticle article = new ShareAlert.ShareArticle();
            alert.shareArticle = article;
            article.url = (pdfUrl == null) ? contentUrl : pdfUrl;
            article.title = contentItem.getTitle();
            article.introduction = contentItem.getIntroText();

            if (mPublication != null) {
                // The publication date is passed to the template formatted as day-month-year.
                article.publicationDate = ContentPackageHelper.getFormattedPubicationDateWithPattern(mPublication.getContentPackage().getContentPackagePublicationDate(), "dd-MM-yyyy", getApplicationContext());
            }

            final ContentPackagePublication finalPublication = mPublication;
            // Callback called when template is returned by the server
            TWSharingTemplateHelper.OnSharingTemplateListener sharingTemplateListener = new TWSharingTemplateHelper.OnSharingTemplateListener() {
                @Override
                public void onSharingTemplateFetched(SharingTemplate sharingTemplate) {
                    // The fetched template turns the alert into a message with a URL, title and
                    // description. A null message means nothing is shared.
                    log(TAG, "sharingTemplate = " + sharingTemplate);
                    SharingTemplate.ReturnMessage message = sharingTemplate.getReturnMessage(alert);
                    log(TAG, "message = " + message);

                    SharingManager sharingManager = new SharingManager();
                    if (message != null) {
                        if (finalPublication != null) {
                            // The message URL is used for both the normal and the email link, and
                            // its title and description are converted from HTML to plain text.
                            sharingManager.share(TWArticleLightBoxActivity.this, finalPublication.getContentPackageID(), true, false, message.url, message.url, Html.fromHtml(message.title).toString(), Html.fromHtml(message.description).toString(), sharingCallback);
                            FirebaseManager.getInstance().logSocialShare();
                        } else {
                            log(TAG, "sharing is not possible, publication is null");
                        }
                    } else {
                        log(TAG, "sharing message is null!");
                    }
                }

                @Override
                public void onSharingTemplateError(String message) {
                    // Template fetch errors are shown to the user as a long toast.
                    TWToast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                }
            };

            // Fetching sharing template
            TWSharingTemplateHelper sharingHelper = new TWSharingTemplateHelper(getApplicationContext(), sharingTemplateListener);
            // The fetch is asynchronous, and the share dialog opens only from
            // onSharingTemplateFetched.
            sharingHelper.getSharingTemplate(false);
        }
    }

    /**
     * Sends analytics for page change.
     */
    private void sendAnalytics(int index) {
        // Reports the article at the given pager index as a page view, and as an open-article
        // event when its publication is found.
        PublicationPageContent mPublicationPageContent = mAdapter.getArticleAt(index);

        // Get current page
        PublicationPage publicationPage = PublicationPageHelper.getPublicationPageForId(mPublicationPageContent.getPublicationPageID(), this);
        ContentPackagePublication contentPackagePublication = PublicationHelper.publicationForPublicationId(mPublicationPageContent.getPublicationID(), this);

        Content content = ContentHelper.getContentForContentID(mPublicationPageContent.getContentID(), getApplicationContext());
        // The content must exist, because its id is read without a check.
        ContentItem contentItem = ContentHelper.getTextContentItem((int) content.getContentID(), getApplicationContext());
        String articleTitle = contentItem.getTitle();
        String publicationTitle = contentPackagePublication != null ? contentPackagePublication.getPublicationName() : null;

        // The page view needs both a known publication and configured analytics. The open-article
        // event below needs only the publication.
        if (contentPackagePublication != null && TWAnalyticsManager.getInstance(getApplicationContext()).hasAnalytics()) {

            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("tag", publicationPage.getPageCategory());
            params.put("pageId", articleTitle);
            params.put("publicationName", publicationTitle);
            // The page number is sent as a string, while the date is sent as the package's date
            // object.
            params.put("pageNumber", publicationPage.getPageNumber() + "");
            params.put("component", "lightbox");
            params.put("date", contentPackagePublication.getContentPackage().getContentPackagePublicationDate());
            params.put("edition", TWPreferencesHelper.getDownloadToken(getApplicationContext()));

            TWAnalyticsManager.getInstance(getApplicationContext()).sendPageView(params);
        }
        if (contentPackagePublication != null) {
            ReaderAnalytics.getInstance().sendDreOpenArticleEvent(contentPackagePublication.getContentPackageID(), contentPackagePublication.getPublicationID(), publicationPage, mPublicationPageContent.getContentID());
        }
    }

    /**
     * Downloads advertise banner.
     */
    private void downloadAdvertise() {
        // Fetches the top and bottom news-detail banners independently. Each result lands in its
        // static field and re-renders the live pages, so either banner may appear first.
        TWAdvertiseHelper downloadAdvertiseTopForNewsDetailHelper = new TWAdvertiseHelper(this);
        downloadAdvertiseTopForNewsDetailHelper.setOnAdvertiseHelperListener(new TWAdvertiseHelper.onAdvertiseHelperListener() {
            @Override
            public void onApiException(TWApiException ex) {
                log(TAG, "ADVERTISE ERROR - " + ex);
            }

            @Override
            public void onAdvertiseResult(Advertise advertise) {
                // The body markup is stored as-is and inserted into the template without further
                // processing.
                log(TAG, "ADVERTISE TOP OK- " + advertise.getBodyXhtml());
                htmlAdTop = advertise.getBodyXhtml();

                // A result with no body leaves the field null and skips the refresh, and pages
                // then show no top banner.
                if (htmlAdTop != null)
                    refreshAdapter();
            }
        });
        // "top" and "bottom" select which banner each request fetches.
        downloadAdvertiseTopForNewsDetailHelper.downloadAdvertiseForNewsDetail("top");

        TWAdvertiseHelper downloadAdvertiseBottomForNewsDetailHelper = new TWAdvertiseHelper(this);
        downloadAdvertiseBottomForNewsDetailHelper.setOnAdvertiseHelperListener(new TWAdvertiseHelper.onAdvertiseHelperListener() {
            @Override
            public void onApiException(TWApiException ex) {
                log(TAG, "ADVERTISE ERROR - " + ex);
            }

            @Override
            public void onAdvertiseResult(Advertise advertise) {
                log(TAG, "ADVERTISE BOTTOM OK- " + advertise.getBodyXhtml());
                // Overwrites the banner every WebView will use from its next render onwards.
                htmlAdBottom = advertise.getBodyXhtml();

                if (htmlAdBottom != null)
                    refreshAdapter();
            }
        });

        downloadAdvertiseBottomForNewsDetailHelper.downloadAdvertiseForNewsDetail("bottom");
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stores the pager position under "currentIndex" in the saved state.
        savedInstanceState.putInt("currentIndex", mViewPager.getCurrentItem());
    }

    /**
     * Logs a debug message.
     */
    private void log(String tag, String message) {
        // Writes the message at debug level under the given tag.
        Log.d(tag, message);
    }

    /**
     * Fragment that inflates article_image_layout. newInstance stores the requested position in
     * its arguments.
     */
    public static class ArticleImageFragment extends Fragment {

        private int mPosition;

        public static ArticleImageFragment newInstance(int position) {
            // Creating the fragment through this factory is what puts "position" into the
            // arguments, and the reads below rely on that key.
            ArticleImageFragment pageFragment = new ArticleImageFragment();

            Bundle args = new Bundle();
            args.putInt("position", position);

            pageFragment.setArguments(args);

            return pageFragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            if (getArguments() != null) {
                // The int stored by putInt comes back as a boxed Integer through getSerializable,
                // so the cast holds as long as the value was put with putInt.
                mPosition = (Integer) getArguments().getSerializable("position");
            }
        }

        @Override
        public void onStart() {
            super.onStart();
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            int index = 0;

            if (getArguments() != null) {
                index = (Integer) getArguments().getSerializable("position") + 1;
            }

            // Inflated without a parent, and the view is returned for the fragment manager to
            // attach.
            View view = inflater.inflate(R.layout.article_image_layout, null, false);

            return view;
        }
    }
}

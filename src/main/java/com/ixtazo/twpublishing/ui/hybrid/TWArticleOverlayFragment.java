/*
 * Shows one article of a publication page in a dialog by filling placeholders in an HTML asset
 * template and loading the result into a WebView, with Back and Forward buttons that step through
 * the page's articles. onActivityCreated reads the IDs from the arguments, builds the page's
 * article list and picks the start index, taking it from saved state when present.
 * updateWithContent then loads the article's text item, gathers extra and enrichment items,
 * renders, and requests top and bottom ads whose callbacks render again with the ad HTML. A
 * numeric JavaScript alert from the template opens the fullscreen image viewer at that index. The
 * host activity must implement ArticleDialogListener, and the parent TWHybridReaderFragment is
 * told when the dialog is destroyed.
 */
package com.ixtazo.twpublishing.ui.hybrid;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWAdvertiseHelper;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.model.TWContentItem;
import com.ixtazo.twpublishing.dao.Advertise;
import com.ixtazo.twpublishing.dao.Content;
import com.ixtazo.twpublishing.dao.ContentItem;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.dao.PublicationPageContent;
import com.ixtazo.twpublishing.dao.PublicationPageContentItem;
import com.ixtazo.twpublishing.helper.ContentHelper;
import com.ixtazo.twpublishing.helper.PublicationPageHelper;
import com.ixtazo.twpublishing.ui.TWImageViewerActivity;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(11)
public class TWArticleOverlayFragment extends DialogFragment {

	/**
	 * Set in onAttach from the host activity, which must implement the interface.
	 */
	ArticleDialogListener mListener;
	/**
	 * PUBLICATION_ID and PUBLICATION_PAGE_ID are read with getLong and CONTENT_ID with getInt, so
	 * callers must store them with matching types.
	 */
	public static final String PUBLICATION_ID = "publicationID";
	public static final String PUBLICATION_PAGE_ID = "publicationPageID";
	public static final String CONTENT_ID = "contentID";
	public static final String PAGE_CATEGORY = "pageCategory";
	private static final String TAG = TWArticleOverlayFragment.class.getSimpleName();


	public static interface ArticleDialogListener {

		void openEnrichment(int contentId);
	}

	/**
	 * Text item of the shown article, the source of title, body, intro and author in
	 * updateContent; when the helper finds none, updateWithContent renders nothing.
	 */
	private ContentItem mContentItem;

	/**
	 * Rebuilt by getExtraContent on every article change; only the content types in it matter, and
	 * they decide which extra sections the template shows.
	 */
	private ArrayList<ContentItem> mExtraContentItems;


	/**
	 * Sends a Click event in the ArticlePopup category; it does nothing while the fragment is
	 * detached, because the analytics context comes from the activity.
	 */
	public void fireTrackerEvent(String label) {
		if (getActivity() != null) {
			AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackEvent("ArticlePopup", "Click", label, 0);
		}
	}


	/**
	 * Fails at attach time with a readable message instead of failing later at the first callback.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try {
			// Instantiate the ArticleDialogListener so we can send events to the host
			mListener = (ArticleDialogListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString() + " must implement ArticleDialogListener");
		}
	}


	@Override
	public void onDestroy() {
		Log.e(TAG, "DESTROY POPUP " + getActivity());
		// The cast means this dialog must be shown as a child of a TWHybridReaderFragment; the
		// parent is notified before the super call.
		TWHybridReaderFragment activity = (TWHybridReaderFragment) getParentFragment();
		activity.articlePopupClosed();
		super.onDestroy();
	}


	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout
		View containerView = inflater.inflate(R.layout.article_dialog_layout, container);
		// Counted on every view creation, so a recreated dialog is tracked again.
		AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackPageView("ArticlePopup");

		txtCategory = (TextView) containerView.findViewById(R.id.txtCategory);

		mWebview = (WebView) containerView.findViewById(R.id.webView1);
		// Needed so the template's script can run and report image taps through alerts.
		mWebview.getSettings().setJavaScriptEnabled(true);
		mWebview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true cancels every navigation, so links in the article or ad HTML
				// never replace the rendered template.
				return true;
			}
		});

		// The article template reports the tapped image index through a JS alert
		mWebview.setWebChromeClient(new WebChromeClient() {

			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				Log.d(TAG, "message " + message);
				try {
					// A message such as "2" opens the viewer at image 2; any non-numeric alert is
					// only logged.
					openFullscreenImageViewer(Integer.valueOf(message));
				} catch (NumberFormatException e) {
					Log.w(TAG, "alert is not an image index: " + message);
				}
				// Confirming releases the waiting script, and returning true suppresses the
				// default alert dialog.
				result.confirm();
				return true;
			}
		});

		getDialog().setCanceledOnTouchOutside(true);


		btnBack = (ImageButton) containerView.findViewById(R.id.buttonBack);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clamped at the first article; a press there renders the same article again. Both
				// buttons rely on contents having been set in onActivityCreated.
				if (mCurrentIndex > 0) {
					mCurrentIndex--;
				}
				Content content = contents.get(mCurrentIndex);
				updateWithContent(content);
			}
		});
		btnForward = (ImageButton) containerView.findViewById(R.id.buttonForward);
		btnForward.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clamped at the last article: with 3 articles, index 2 stays 2.
				if (mCurrentIndex < contents.size() - 1) {
					mCurrentIndex++;
				}
				Content content = contents.get(mCurrentIndex);
				updateWithContent(content);
			}
		});


		ImageButton btnClose = (ImageButton) containerView.findViewById(R.id.buttonClose);
		btnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TWArticleOverlayFragment.this.dismiss();
			}
		});
		return containerView;
	}


	/**
	 * Builds the viewer's list from the article's image items, each with the absolute file path
	 * under mPublicationId. The incoming index matches the "index" values written in
	 * updateContent, because both come from the same getImageContentItems order. When the helper
	 * returns null, nothing opens.
	 */
	private void openFullscreenImageViewer(int index) {

		fireTrackerEvent("ImageFullscreen");
		List<ContentItem> contentItemImages = ContentHelper.getImageContentItems(mContentId, getActivity());
		if (contentItemImages != null) {

			ArrayList<TWContentItem> contentItemsArray = new ArrayList<TWContentItem>();
			for (ContentItem contentItem : contentItemImages) {
				TWContentItem newContentItem = new TWContentItem(contentItem.getContentItemId());
				newContentItem.setContentType("ContentItemImage");
				newContentItem.setContentItemPath(ContentHelper.filePathForContentItemId(mPublicationId, (int) contentItem.getContentItemId(), getActivity()).getAbsolutePath());

				contentItemsArray.add(newContentItem);
			}

			final Intent intent = new Intent(getActivity(), TWImageViewerActivity.class);
			intent.putExtra("images", contentItemsArray);
			intent.putExtra("from_pdf", true);
			intent.putExtra("open_index", index);
			getActivity().startActivity(intent);
		}
	}
	/**
	 * ID of the shown article; the image and extra lookups key on it.
	 */
	private int mContentId;
	/**
	 * Read as a long argument and narrowed to int.
	 */
	private int mPublicationId;
	private long mPublicationPageId;

	/**
	 * Switches the dialog to the given article. If the article has no text item, the view keeps
	 * the previous article even though navigation has already moved mCurrentIndex. The ad fields
	 * are not cleared, so the previous article's ads stay in place until new results arrive.
	 */
	private void updateWithContent(Content content) {

		mContentId = (int) content.getContentID();
		mContentItem = ContentHelper.getTextContentItem(mContentId, getActivity());
		if (mContentItem != null) {


			txtCategory.setText(content.getCategory());

			// Must run before updateContent, which iterates mExtraContentItems.
			getExtraContent();
			updateContent();

			// Each ad position has its own helper and listener, and every result renders the whole
			// template again. A failed top request only logs, while a failed bottom request
			// renders again with whatever ad HTML is stored.
			TWAdvertiseHelper advertiseHelper = new TWAdvertiseHelper(getActivity());
			advertiseHelper.setOnAdvertiseHelperListener(new TWAdvertiseHelper.onAdvertiseHelperListener() {

				@Override
				public void onApiException(TWApiException exception) {
					Log.e(TAG, "ADVERTISE ERROR - " + exception);
				}


				@Override
				public void onAdvertiseResult(Advertise advertise) {
					Log.e(TAG, "ADVERTISE TOP OK- " + advertise.getBodyXhtml());
					htmlAdTop = advertise.getBodyXhtml();
					updateContent();
				}
			});
			advertiseHelper.downloadAdvertiseForNewsDetail("top");

			advertiseHelper = new TWAdvertiseHelper(getActivity());
			advertiseHelper.setOnAdvertiseHelperListener(new TWAdvertiseHelper.onAdvertiseHelperListener() {

				@Override
				public void onApiException(TWApiException exception) {
					Log.e(TAG, "ADVERTISE ERROR - " + exception);
					updateContent();
				}


				@Override
				public void onAdvertiseResult(Advertise advertise) {
					Log.e(TAG, "ADVERTISE BOTTOM OK- " + advertise.getBodyXhtml());
					htmlAdBottom = advertise.getBodyXhtml();
					updateContent();
				}
			});
			advertiseHelper.downloadAdvertiseForNewsDetail("bottom");

		}

	}
	/**
	 * Null until an ad result arrives; a null value is replaced by an empty string in the
	 * template.
	 */
	private String htmlAdBottom;

	private String htmlAdTop;

	/**
	 * Collects items from two sources. The first is the drawable extra content of the current
	 * article, expanded through each page content item ID. The second is the enrichment items of
	 * every content on the current page, so the list covers all articles of the page, not only the
	 * shown one.
	 */
	private void getExtraContent() {
		List<PublicationPageContentItem> extraContentItems = PublicationPageHelper.getAllDrawableExtraContentForContentId(mContentId, getActivity());
		Log.d(TAG, "extraContentItems " + extraContentItems.size());
		mExtraContentItems = new ArrayList<ContentItem>();
		for (PublicationPageContentItem contentItem : extraContentItems) {
			long pageContentItemId = contentItem.getPublicationPageContentItemID();
			List<ContentItem> extraContentItemsForPageContentItem = PublicationPageHelper.getExtraContentItemsForPublicationPageContentItemId(pageContentItemId, getActivity());
			// Only this inner lookup is null-checked; the outer lists are iterated directly.
			if (extraContentItemsForPageContentItem != null && extraContentItemsForPageContentItem.size() > 0) {
				Log.d(TAG, "extraContentItemsForPageContentItem " + extraContentItemsForPageContentItem.size());
				mExtraContentItems.addAll(extraContentItemsForPageContentItem);
			}
		}
		List<PublicationPageContent> publicationPageContents = PublicationPageHelper.getPublicationPageContent(mPublicationPageId, getActivity());
		for (PublicationPageContent publicationPageContent : publicationPageContents) {
			List<ContentItem> enrichmentContentItems = PublicationPageHelper.getEnrichmentContentItem(publicationPageContent.getContentID(), getActivity());
			for (ContentItem item : enrichmentContentItems) {
				mExtraContentItems.add(item);
			}
		}
	}
	/**
	 * The page's articles in helper order; mCurrentIndex indexes into this list and is saved
	 * across recreation.
	 */
	private List<Content> contents;
	private int mCurrentIndex;
	private ImageButton btnBack;
	private ImageButton btnForward;

	private TextView txtCategory;


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "activity created " + savedInstanceState);


		// Without arguments nothing loads and the dialog stays empty.
		if (getArguments() != null) {
			int contentId = getArguments().getInt(CONTENT_ID);
			mPublicationId = (int) getArguments().getLong(PUBLICATION_ID);
			mPublicationPageId = getArguments().getLong(PUBLICATION_PAGE_ID);

			PublicationPage page = PublicationPageHelper.getPublicationPageForId(mPublicationPageId, getActivity());
			contents = ContentHelper.getAllArticlesForPage(page, getActivity());
			Content content;
			// On recreation the saved index wins over CONTENT_ID, so the article the user
			// navigated to survives, for example, a rotation.
			if (savedInstanceState != null) {
				mCurrentIndex = savedInstanceState.getInt("currentIndex");
				content = contents.get(mCurrentIndex);
			} else {
				content = ContentHelper.getContentForContentID(contentId, getActivity());
				// The index is found through Content equality; if the article isn't in the list
				// the value is -1, which hides Back and makes Forward go to the first article.
				mCurrentIndex = contents.indexOf(content);
			}
			if (content != null) {
				updateWithContent(content);
			}
		}
	}


	public void closeClicked(View v) {
		getDialog().dismiss();
	}

	private WebView mWebview;


	/**
	 * Rebuilds the page from scratch on every call: it reads the template again, fills each
	 * placeholder with String.replace (which replaces every occurrence), then loads the HTML. If
	 * the template can't be read, nothing loads, but the button visibility below is still updated.
	 */
	private void updateContent() {
		try {
			List<ContentItem> contentItemImages = ContentHelper.getImageContentItems(mContentId, getActivity());
			String content = TWUtils.loadFile("article/articleTemplate.html", false, getActivity());


			// IMAGES
			if (!TWAppManager.pdfArticleImagesAvailable(getActivity())||contentItemImages.size() == 0) {
				content = content.replace("@PHOTOHIDDEN@", "style=\"display: none;\"");
			} else {
				content = content.replace("@PHOTOHIDDEN@", "");
				
				
				// For 3 images this gives a JSON array of three objects with url, index 0 to 2 and
				// caption, plus three empty span elements for the template's indicators.
				JSONArray images = new JSONArray();
				StringBuilder stringBuilder = new StringBuilder(100);

				for (ContentItem contentItem : contentItemImages) {
					JSONObject jObject = new JSONObject();
					try {
						File path = ContentHelper.filePathForContentItemId(mPublicationId, (int) contentItem.getContentItemId(), getActivity());
						jObject.put("url", path);
						jObject.put("index", contentItemImages.indexOf(contentItem));
						jObject.put("caption", contentItem.getHtmlText());
						images.put(jObject);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					stringBuilder.append("<span></span>");
				}
				content = content.replace("@IMAGES@", images.toString());
				content = content.replace("@INDICATORS@", stringBuilder.toString());
			}


			// TITLE
			String title = mContentItem.getTitle();
			int fontSize;
			// Tablets get the tablet body-size preference and 30px titles; other devices get the
			// general preference and 25px titles.
			if (TWUtils.isHoneycombTablet(getActivity())) {
				fontSize = TWPreferencesHelper.getFontSizeTablet(getActivity());
				content = content.replace("@FONTSIZE@", fontSize + "px");
				content = content.replace("@TITLESIZE@", "30px");
			} else {
				fontSize = TWPreferencesHelper.getFontSize(getActivity());
				content = content.replace("@FONTSIZE@", fontSize + "px");
				content = content.replace("@TITLESIZE@", "25px");
			}

			if (title != null && title.length() > 0) {
				content = content.replace("@TITLE@", title);
			} else {
				content = content.replace("@TITLE@", "");
			}

			// TEXT
			String htmlText = mContentItem.getHtmlText();
			if (htmlText != null && htmlText.length() > 0) {
				// Removes only the escaped bold tags, which would otherwise show as literal text;
				// other markup passes through.
				htmlText = htmlText.replace("&lt;B&gt;", "");
				htmlText = htmlText.replace("&lt;/B&gt;", "");
				content = content.replace("@TEXT@", htmlText);
			} else {
				content = content.replace("@TEXT@", "");
			}

			// AUTHOR
			String shortText = mContentItem.getIntroText();
			String author = mContentItem.getAuthor();

			// The author slot shows the intro text unless it is empty or exactly "<h2></h2>" in
			// any case. Otherwise it falls back to the author, and otherwise to nothing.
			if (shortText != null && !shortText.isEmpty() && !shortText.equalsIgnoreCase("<h2></h2>")) {
				content = content.replace("@AUTHOR@", shortText);
			} else {
				if (author != null && !author.isEmpty()) {
					content = content.replace("@AUTHOR@", author);
				} else {
					content = content.replace("@AUTHOR@", "");
				}
			}

			// AD
			if (htmlAdBottom != null) {
				content = content.replace("@BANNERBOTTOM@", htmlAdBottom);
			} else {
				content = content.replace("@BANNERBOTTOM@", "");
			}
			if (htmlAdTop != null) {
				content = content.replace("@BANNERTOP@", htmlAdTop);
			} else {
				content = content.replace("@BANNERTOP@", "");
			}



			// With enrichment disabled, all three extra sections are hidden whatever
			// mExtraContentItems holds.
			if (!TWAppManager.isReplicaEnrichmentAvailable(getActivity())) {
				Log.d(TAG, "enrichment not enabled!");
				content = content.replace("@EXTRA_PHOTO_HIDDEN@", "style=\"display: none;\"");
				content = content.replace("@EXTRA_VIDEO_HIDDEN@", "style=\"display: none;\"");
				content = content.replace("@EXTRA_WWW_HIDDEN@", "style=\"display: none;\"");
			} else {

				// EXTRA CONTENT
				boolean imageFound = false;
				boolean videoFound = false;
				boolean linkFound = false;

				// Type matching ignores case. image/url maps to the photo section, video/url to
				// video, and ad/url to the www section; other types are ignored. getContentType
				// must not return null.
				for (ContentItem contentItem : mExtraContentItems) {


					if (contentItem.getContentType().equalsIgnoreCase("image/url")) {
						imageFound = true;
					} else if (contentItem.getContentType().equalsIgnoreCase("video/url")) {
						videoFound = true;

					} else if (contentItem.getContentType().equalsIgnoreCase("ad/url")) {
						linkFound = true;

					}
				}

				if (!imageFound) {
					content = content.replace("@EXTRA_PHOTO_HIDDEN@", "style=\"display: none;\"");
				}else{
					content = content.replace("@EXTRA_PHOTO_HIDDEN@", "");
				}

				if (!videoFound) {
					content = content.replace("@EXTRA_VIDEO_HIDDEN@", "style=\"display: none;\"");
				}else{
					content = content.replace("@EXTRA_VIDEO_HIDDEN@", "");
				}

				if (!linkFound) {
					content = content.replace("@EXTRA_WWW_HIDDEN@", "style=\"display: none;\"");
				}else{
					content = content.replace("@EXTRA_WWW_HIDDEN@", "");
				}
			}

			// The asset base URL lets the template's relative references resolve inside the
			// article asset folder.
			mWebview.loadDataWithBaseURL("file:///android_asset/article/", content, "text/html", "UTF-8", null);

		} catch (IOException e) {
			e.printStackTrace();
		}

		// INVISIBLE keeps the buttons' space in the layout; with a single article, both buttons
		// are hidden.
		if (mCurrentIndex > 0) {
			btnBack.setVisibility(View.VISIBLE);
		} else {
			btnBack.setVisibility(View.INVISIBLE);
		}
		if (mCurrentIndex < contents.size() - 1) {
			btnForward.setVisibility(View.VISIBLE);
		} else {
			btnForward.setVisibility(View.INVISIBLE);
		}

	}


	/**
	 * Reads the named asset with one read sized by available() and decodes it with the platform
	 * default charset.
	 */
	public String LoadFile(String filename, boolean lookOnSD) throws IOException {

		InputStream inputStream = getActivity().getResources().getAssets().open(filename);

		byte[] bytes = new byte[inputStream.available()];
		inputStream.read(bytes);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(bytes);
		out.close();
		inputStream.close();
		return out.toString();

	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "savedInstanceState " + savedInstanceState);
		// Must be set in onCreate, because the style has to be in place before the dialog is
		// created.
		setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Dialog);
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Restored in onActivityCreated, where it selects the article from contents.
		outState.putInt("currentIndex", mCurrentIndex);
	}

	/**
	 * Page fragment for one image position, passed through the "position" argument; it inflates
	 * article_image_layout.
	 */
	public static class ArticleImageFragment extends Fragment {

		private int mPosition;


		public static ArticleImageFragment newInstance(int position) {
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
				// Stored with putInt; reading it back through getSerializable works because the
				// Bundle holds the boxed Integer.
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
			if (getArguments() != null) {
				int pageNumber = (Integer) getArguments().getSerializable("position") + 1;
			}
			View view = inflater.inflate(R.layout.article_image_layout, null, false);
			return view;
		}
	}

	public static class ArticleImageAdapter extends FragmentStatePagerAdapter {

		public ArticleImageAdapter(FragmentManager fm) {
			super(fm);
		}


		@Override
		public int getCount() {
			// Fixed at two pages, whatever the article holds; each page is a new
			// ArticleImageFragment for its position.
			return 2;
		}


		@Override
		public Fragment getItem(int position) {
			ArticleImageFragment pageFragment = ArticleImageFragment.newInstance(position);
			return pageFragment;
		}
	}
}

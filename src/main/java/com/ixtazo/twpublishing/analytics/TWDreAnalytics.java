package com.ixtazo.twpublishing.analytics;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.ixtazo.lib.ersdk.ErSDK;
import com.ixtazo.lib.ersdk.ErSdkLoadingListener;
import com.ixtazo.lib.ersdk.ErSdkRuntimeException;
import com.ixtazo.lib.ersdk.elements.EventData;
import com.ixtazo.lib.ersdk.elements.EventType;
import com.ixtazo.lib.ersdk.elements.bundle.Article;
import com.ixtazo.lib.ersdk.elements.bundle.Bundle;
import com.ixtazo.lib.ersdk.elements.bundle.Page;
import com.ixtazo.lib.ersdk.elements.bundle.Publication;
import com.ixtazo.lib.ersdk.elements.userdata.UserData;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.api.TWLoginHelper;
import com.ixtazo.twpublishing.dao.ContentItem;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.helper.ContentHelper;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import java.io.IOException;
import java.util.Date;

/**
 * Sends the reading events (DRE) to the ErSDK. The send methods build the event data from the
 * database, hand it to the SDK and return it; TWDreAnalyticsAsync runs them in the background.
 */
public class TWDreAnalytics {

	// the tag for android logging
	private static final String TAG = TWDreAnalytics.class.getSimpleName();

	// screens in view of the two readers
	protected static final String SCREEN_REPLICA_READER = "replicareader";
	protected static final String SCREEN_NEXTGEN_READER = "nextgenreader";

	// the application, set by init
	protected static Application application;

	// activities started and not yet stopped
	protected static int numRunningActivities = 0;

	// the last event with reading data, sent again when the app returns from the background
	protected static volatile EventData mLastSentUsefulEventDataForResending;

	// the screen in view of the last event with reading data
	protected static volatile String mPublicationTypeBeforeGoingToBackground;

	// the SDK, null until init or when it could not start
	private static volatile ErSDK mErSdk;

	/**
	 * DRE analytics are on when the app's configuration says so.
	 */
	public static boolean isDreAnalyticsEnabled(final Context context) {
		return context != null && context.getResources().getBoolean(R.bool.dre_analytics_enabled);
	}

	/**
	 * Starts the ErSDK with the stored ER tag. Call it once, on the main thread.
	 */
	public static void init(final Application app) {
		Log.d(TAG, "init()");
		application = app;
		// The session stores a new ER tag only over a stored one, so the default tag is stored first.
		if (TWPreferencesHelper.getStringValue(app, TWPreferencesHelper.UserPrefs.UD_ERTAG) == null) {
			TWPreferencesHelper.saveStringValue(app, app.getString(R.string.dre_default_er_tag),
					TWPreferencesHelper.UserPrefs.UD_ERTAG);
		}
		try {
			// created here, on the main thread, as the SDK holds a web view
			mErSdk = ErSDK.getInstance(app);
		} catch (ErSdkRuntimeException e) {
			Log.e(TAG, "ErSDK could not start: " + e.getMessage());
			return;
		}
		reinit();
	}

	/**
	 * Loads the SDK again with the stored ER tag.
	 */
	public static void reinit() {
		Log.d(TAG, "reinit()");
		if (mErSdk == null || application == null) {
			Log.e(TAG, "init first!");
			return;
		}
		final String erTag = TWPreferencesHelper.getStringValue(application, TWPreferencesHelper.UserPrefs.UD_ERTAG);
		try {
			mErSdk.init(erTag, new ErSdkLoadingListener() {
				@Override
				public void onLoadStarted() {
					Log.d(TAG, "ErSDK loading " + erTag);
				}

				@Override
				public void onLoadFinished() {
					Log.d(TAG, "ErSDK loaded " + erTag);
				}
			});
		} catch (IOException e) {
			Log.e(TAG, "ErSDK init failed: " + e.getMessage());
		}
	}

	/**
	 * @return true, if the publication is read in the replica (PDF) reader, false for the tablet
	 *         optimised (nextgen) reader
	 */
	public static boolean isReplica(final Context context, final ContentPackagePublication publication) {
		return publication != null && !ContentPackageHelper
				.stringForDownloadMode(TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized, context)
				.equalsIgnoreCase(publication.getPublicationTitleFormat());
	}

	public static void setLastSentUsefulEventDataForResending(final EventData eventData) {
		mLastSentUsefulEventDataForResending = eventData;
	}

	/**
	 * Sends the pages now in view of the publication.
	 *
	 * @return the event sent, or null if the content package is unknown
	 */
	public static EventData sendGotoPageDreEventForPages(final Context context, final long contentPackageID,
			final long publicationID, final PublicationPage... pages) {
		if (context == null) {
			return null;
		}
		ContentPackagePublication publication = PublicationHelper.publicationForPublicationId(publicationID, context);
		String screenInView = isReplica(context, publication) ? SCREEN_REPLICA_READER : SCREEN_NEXTGEN_READER;
		return sendDreEvent(context, "gotoPage", screenInView, contentPackageID, publicationID, pages);
	}

	/**
	 * Sends the article opened on the page.
	 *
	 * @return the event sent, or null if the content package is unknown
	 */
	public static EventData sendOneArticleEvent(final Context context, final String eventOrigin,
			final String screenInView, final long contentPackageID, final long publicationID,
			final PublicationPage page, final long articleContentID) {
		if (context == null) {
			return null;
		}
		Page.Builder pageBuilder = null;
		if (page != null) {
			pageBuilder = pageBuilder(page).addArticle(article(context, articleContentID));
		}
		EventData eventData = eventData(context, contentPackageID, publicationID, pageBuilder);
		return sendUseful(context, eventData, eventOrigin, screenInView);
	}

	/**
	 * Sends an event for the publication and the pages given (any number).
	 *
	 * @return the event sent, or null if the content package is unknown
	 */
	public static EventData sendDreEvent(final Context context, final String eventOrigin, final String screenInView,
			final long contentPackageID, final long publicationID, final PublicationPage... pages) {
		if (context == null) {
			return null;
		}
		Page.Builder[] pageBuilders = new Page.Builder[pages != null ? pages.length : 0];
		for (int i = 0; i < pageBuilders.length; i++) {
			pageBuilders[i] = pages[i] != null ? pageBuilder(pages[i]) : null;
		}
		EventData eventData = eventData(context, contentPackageID, publicationID, pageBuilders);
		return sendUseful(context, eventData, eventOrigin, screenInView);
	}

	/**
	 * Sends the last event with reading data again, or an empty event if there is none.
	 */
	public static void resendLastSentUsefulEventDataForResending(final Context context, final String eventOrigin,
			final String screenInView) {
		EventData eventData = mLastSentUsefulEventDataForResending;
		if (eventData != null) {
			track(context, eventData, eventOrigin, screenInView);
		} else {
			sendEmptyDreEvent(context, eventOrigin, screenInView);
		}
	}

	/**
	 * Completes the event data of the nextgen reader (its bundle and publication) from the database and
	 * sends it. What the reader gave is kept.
	 *
	 * @return the event sent, or null if there is nothing to send
	 */
	public static EventData extendAndSendNextgenDreEventData(final Context context, final String eventOrigin,
			final String screenInView, final long contentPackageID, final long publicationID,
			final EventData eventData) {
		if (context == null || eventData == null) {
			return null;
		}
		Bundle given = new EventData.Builder(eventData).getBundle();
		Bundle.Builder bundleBuilder;
		if (given == null) {
			bundleBuilder = bundleBuilder(context, contentPackageID);
			if (bundleBuilder == null) {
				Log.w(TAG, "no bundle for content package " + contentPackageID);
				return null;
			}
		} else {
			bundleBuilder = new Bundle.Builder(given);
			ContentPackage contentPackage = ContentPackageHelper.contentPackageForContentPackageId(contentPackageID, context);
			if (contentPackage != null) {
				if (isEmpty(given.getBundleReference())) {
					bundleBuilder.setBundleReference(String.valueOf(contentPackageID));
				}
				if (isEmpty(given.getBundleDateTime())) {
					bundleBuilder.setBundleDateTime(contentPackage.getContentPackagePublicationDate());
				}
				if (isEmpty(given.getBundleName())) {
					bundleBuilder.setBundleName(notNull(contentPackage.getContentPackageName()));
				}
				if (isEmpty(given.getEditionName())) {
					bundleBuilder.setEditionName(notNull(contentPackage.getDownloadToken()));
				}
			}
		}
		if (bundleBuilder.getPublication() == null) {
			Publication.Builder publicationBuilder = publicationBuilder(context, publicationID);
			if (publicationBuilder != null) {
				bundleBuilder.setPublication(publicationBuilder.build());
			}
		}
		EventData extended = new EventData.Builder(bundleBuilder.build()).build();
		return sendUseful(context, extended, eventOrigin, screenInView);
	}

	/**
	 * Sends an event with no reading data, e.g. when the app goes to the background.
	 */
	public static void sendEmptyDreEvent(final Context context, final String eventOrigin, final String screenInView) {
		Bundle emptyBundle = new Bundle.Builder("", new Date(), "", "").build();
		track(context, new EventData.Builder(emptyBundle).build(), eventOrigin, screenInView);
	}

	/**
	 * Sends an event with reading data and keeps its screen for the background events.
	 */
	private static EventData sendUseful(final Context context, final EventData eventData, final String eventOrigin,
			final String screenInView) {
		if (eventData == null) {
			return null;
		}
		mPublicationTypeBeforeGoingToBackground = screenInView;
		track(context, eventData, eventOrigin, screenInView);
		return eventData;
	}

	private static void track(final Context context, final EventData eventData, final String eventOrigin,
			final String screenInView) {
		ErSDK erSdk = mErSdk;
		if (erSdk == null || context == null) {
			Log.w(TAG, "ErSDK not started, event not sent: " + eventOrigin);
			return;
		}
		Log.d(TAG, "track " + eventOrigin + " on " + screenInView);
		erSdk.track(EventType.VIEWSTATE, eventData, eventOrigin, screenInView, userData(context));
	}

	private static UserData userData(final Context context) {
		UserData.Builder builder = new UserData.Builder();
		if (TWLoginHelper.isLoggedIn(context)) {
			builder.setUserReference(TWLoginHelper.getSubscriptionReference(context))
					.setType(TWLoginHelper.getSubscriptionType(context));
		}
		return builder.build();
	}

	/**
	 * The event data of a content package, its publication and the pages given.
	 *
	 * @return null if the content package is unknown
	 */
	private static EventData eventData(final Context context, final long contentPackageID, final long publicationID,
			final Page.Builder... pages) {
		Bundle.Builder bundleBuilder = bundleBuilder(context, contentPackageID);
		if (bundleBuilder == null) {
			Log.w(TAG, "no bundle for content package " + contentPackageID);
			return null;
		}
		Publication.Builder publicationBuilder = publicationBuilder(context, publicationID);
		if (publicationBuilder != null) {
			for (Page.Builder page : pages) {
				if (page != null) {
					publicationBuilder.addPage(page.build());
				}
			}
			bundleBuilder.setPublication(publicationBuilder.build());
		}
		return new EventData.Builder(bundleBuilder.build()).build();
	}

	private static Bundle.Builder bundleBuilder(final Context context, final long contentPackageID) {
		ContentPackage contentPackage = ContentPackageHelper.contentPackageForContentPackageId(contentPackageID, context);
		if (contentPackage == null) {
			return null;
		}
		Bundle.Builder builder = new Bundle.Builder(String.valueOf(contentPackageID),
				contentPackage.getContentPackagePublicationDate(), notNull(contentPackage.getContentPackageName()),
				notNull(contentPackage.getDownloadToken()));
		builder.addCustomProperty("region", TWPreferencesHelper.getRegioName(context));
		return builder;
	}

	private static Publication.Builder publicationBuilder(final Context context, final long publicationID) {
		ContentPackagePublication publication = PublicationHelper.publicationForPublicationId(publicationID, context);
		if (publication == null) {
			return null;
		}
		return new Publication.Builder(String.valueOf(publicationID), notNull(publication.getPublicationName()))
				.setFormat(publication.getPublicationTitleFormat()).setType(publication.getPublicationType());
	}

	private static Page.Builder pageBuilder(final PublicationPage page) {
		String pageReference = isEmpty(page.getExternalPageReference()) ? String.valueOf(page.getPublicationPageID())
				: page.getExternalPageReference();
		return new Page.Builder(pageReference, page.getPageNumber(), notNull(page.getPageCategory()));
	}

	private static Article article(final Context context, final long articleContentID) {
		ContentItem text = ContentHelper.getTextContentItem((int) articleContentID, context);
		String articleReference = String.valueOf(articleContentID);
		if (text != null && !isEmpty(text.getExternalContentItemReference())) {
			articleReference = text.getExternalContentItemReference();
		}
		Article.Builder builder = new Article.Builder(articleReference, text != null ? notNull(text.getTitle()) : "");
		if (text != null) {
			builder.setAuthor(text.getAuthor());
		}
		return builder.build();
	}

	private static boolean isEmpty(final String value) {
		return value == null || value.length() == 0;
	}

	private static String notNull(final String value) {
		return value != null ? value : "";
	}
}

package com.ixtazo.twpublishing.analytics;

import android.content.Context;
import android.util.Log;

import com.atinternet.tag.ATParams;

import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * The app's Xiti tagging. TWAnalyticsManager loads it by name, through its public constructor taking a
 * Context.
 */
public class XitiAnalyticsUtilsAppSpecific extends XitiAnalyticsUtils {
	// the tag for the Log.d methods
	private static final String TAG = XitiAnalyticsUtilsAppSpecific.class.getSimpleName();

	// separates the chapters of a Xiti page or click name
	private static final String CHAPTER_SEPARATOR = "::";

	private final SimpleDateFormat mDateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

	public XitiAnalyticsUtilsAppSpecific(Context context) {
		super(context);
	}

	/**
	 * Sends the hit now, or on a new thread if newThread is true.
	 */
	private void send(final ATParams params, boolean newThread) {
		if (newThread) {
			new Thread(new Runnable() {
				public void run() {
					params.xt_sendTag();
				}
			}).start();
		} else {
			params.xt_sendTag();
		}
	}

	@Override
	public void sendClick(HashMap<String, Object> information, boolean newThread) {
		if (information == null) {
			return;
		}
		String tag = valueOf(information, TWAnalyticsManager.ANALYTICS_KEY_TAG);
		String name = valueOf(information, TWAnalyticsManager.ANALYTICS_KEY_NAME);
		String separator = valueOf(information, TWAnalyticsManager.ANALYTICS_KEY_MAINCATEGORY_CLICKNAME_SEPARATOR);
		if (separator == null) {
			separator = CHAPTER_SEPARATOR;
		}

		XitiClickObject click = new XitiClickObject();
		if (notNull(tag) && !tag.equals("") && notNull(name) && !name.equals("")) {
			click.clickName = tag + separator + name;
		} else if (notNull(tag) && !tag.equals("")) {
			click.clickName = tag;
		} else {
			click.clickName = name;
		}
		click.clickType = valueOf(information, TWAnalyticsManager.ANALYTICS_KEY_TYPE);
		formalizeEmptyValuesInXitiObject(click);

		ATParams params = getNewTag();
		params.setLevel2(SUBSITE);
		params.setPage(formatName(click.clickName));
		params.setClic(mapInformationValueToClickType(click.clickType));
		putEditionValues(params, information);
		setupAnAcValues(params);
		Log.d(TAG, "sendClick " + click.clickName + " (" + click.clickType + ")");
		send(params, newThread);
	}

	@Override
	public void sendPageView(HashMap<String, Object> information, boolean newThread) {
		if (information == null) {
			return;
		}
		XitiPageViewObject pageView = new XitiPageViewObject();
		pageView.publicationName = valueOf(information, TWAnalyticsManager.ANALYTICS_PUBLICATION_NAME);
		pageView.category = valueOf(information, TWAnalyticsManager.ANALYTICS_KEY_TAG);
		pageView.pageNumber = valueOf(information, TWAnalyticsManager.ANALYTICS_KEY_PAGE_NUMBER);
		pageView.date = valueOf(information, TWAnalyticsManager.ANALYTICS_KEY_DATE);
		pageView.pageViewType = valueOf(information, TWAnalyticsManager.ANALYTICS_KEY_COMPONENT);
		// the lightbox and the nextgen reader give the article title as pageId, the PDF reader the page
		String pageId = valueOf(information, TWAnalyticsManager.ANALYTICS_KEY_PAGE);
		boolean isArticle = TWAnalyticsManager.ANALYTICS_PAGE_TYPE_LIGHTBOX.equalsIgnoreCase(pageView.pageViewType)
				|| TWAnalyticsManager.ANALYTICS_PAGE_TYPE_PAR18H.equalsIgnoreCase(pageView.pageViewType);
		if (isArticle) {
			pageView.articleTitle = pageId;
		} else {
			pageView.pageReference = pageId;
		}
		String edition = valueOf(information, TWAnalyticsManager.ANALYTICS_KEY_EDITION);
		if (notNull(edition)) {
			pageView.region = formatRegion(edition, mContext);
		}
		formalizeEmptyValuesInXitiObject(pageView);

		String pageName = pageView.pageViewType + CHAPTER_SEPARATOR + pageView.publicationName + CHAPTER_SEPARATOR
				+ pageView.category + CHAPTER_SEPARATOR
				+ (isArticle ? pageView.articleTitle : pageView.pageReference);

		ATParams params = getNewTag();
		params.setLevel2(SUBSITE);
		params.setPage(formatName(pageName));
		params.put("x1", pageView.region);
		params.put("x2", pageView.date);
		params.put("x3", pageView.pageNumber);
		setupAnAcValues(params);
		Log.d(TAG, "sendPageView " + pageName);
		send(params, newThread);
	}

	@Override
	public void defineUser(boolean isSubscriber, String subscribeID, String access) {
		mUserSubscriptionId = isSubscriber ? subscribeID : null;
		mUserType = isSubscriber ? access : null;
	}

	@Override
	public String mapReplicaSectionToLevel(String replicaSection) {
		// every replica section is counted in the app's level 2
		return SUBSITE;
	}

	@Override
	public String mapReplicaSectionToClickName(String replicaSection) {
		return formatName(replicaSection);
	}

	/**
	 * Adds the region and the edition date, when given, as site custom variables.
	 */
	private void putEditionValues(ATParams params, HashMap<String, Object> information) {
		String edition = valueOf(information, TWAnalyticsManager.ANALYTICS_KEY_EDITION);
		if (notNull(edition)) {
			params.put("x1", formatRegion(edition, mContext));
		}
		String date = valueOf(information, TWAnalyticsManager.ANALYTICS_KEY_DATE);
		if (notNull(date)) {
			params.put("x2", date);
		}
	}

	/**
	 * The value as text; a date is formatted, a missing value gives null.
	 */
	private String valueOf(HashMap<String, Object> information, String key) {
		Object value = information.get(key);
		if (value == null) {
			return null;
		} else if (value instanceof Date) {
			return formatDate((Date) value, mDateFormatter);
		}
		return String.valueOf(value);
	}

	/**
	 * Xiti names take letters, digits and - _ ~ . and the chapter separator; accents are dropped and any
	 * other character becomes _.
	 */
	private static String formatName(String name) {
		if (name == null) {
			return EMPTY_VALUE;
		}
		String plain = Normalizer.normalize(name.trim(), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
		return plain.replaceAll("[^A-Za-z0-9_~.:\\-]", "_");
	}
}

package com.ixtazo.twpublishing.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.ixtazo.lib.ersdk.elements.EventData;
import com.ixtazo.twpublishing.dao.PublicationPage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This class is intended to run DRE command calls in background threads
 */

public class TWDreAnalyticsAsync extends TWDreAnalytics {

	// the tag for android logging
	private static final String TAG = TWDreAnalyticsAsync.class.getSimpleName();

	/**
	 * Implementations are called on the background executor thread, not the caller's thread, with
	 * the EventData the synchronous call returned.
	 */
	public interface TWDreAnalyticsAsyncCallback {
		void onAnalyticsCallback(final EventData eventData);
	}

	// single background thread that runs the DRE commands in order
	private static ExecutorService mCommandExecutor = Executors.newSingleThreadExecutor();

	/**
	 * Call this method if you have just initialized either the analytics
	 * library or the ERSDK.
	 */
	public static void reinit() {
		Log.d(TAG, "reinit()");
		// Goes through the same single-thread queue as the send calls, so it runs after every
		// command queued before it and before any queued after it.
		mCommandExecutor.submit(new Runnable() {
			public void run() {
				TWDreAnalytics.reinit();
			}
		});
	}

	public static void enableActivityTracking() {
		Log.d(TAG, "enableActivityTracking()");
		// check we have an application so we can register the activity tracking
		if (application != null) {
			// Each call adds another listener, and each listener changes numRunningActivities, so
			// calling this twice makes every start and stop count twice.
			application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
				@Override
				public void onActivityStarted(final Activity activity) {
					Log.i(TAG, "Activity Started: " + activity.getClass().getCanonicalName());
					// Counts activities started but not yet stopped. Moving from another activity
					// starts the new one before the old one stops, so the count only reaches 0
					// when nothing is visible.
					numRunningActivities++;
					// First running activity: the app returns from the background
					if (numRunningActivities == 1) {
						// if we have some stale event data, send that as the
						// process data
						if (mLastSentUsefulEventDataForResending != null) {
							// The publication type saved before going to the background is passed
							// as the screen in view.
							resendLastSentUsefulEventDataForResending(application, "returnFromBackground",
									mPublicationTypeBeforeGoingToBackground);
						} else {
							// Send an empty event, as we don't have anything
							// valid available to resend
							sendEmptyDreEvent(application, "returnFromBackground", mPublicationTypeBeforeGoingToBackground);
						}
					}
				}

				@Override
				public void onActivityStopped(Activity activity) {
					Log.i(TAG, "Activity Stopped: " + activity.getClass().getCanonicalName());
					// Reaching 0 here is the only signal for going to the background; the next
					// start that brings the count back to 1 sends returnFromBackground.
					numRunningActivities--;
					// No running activities left. This means we are probably
					// going to the background.
					if (numRunningActivities == 0) {
						Log.i(TAG, "No running activities left, app has likely entered the background.");
						// Send an empty event if we have nothing valid
						if (mLastSentUsefulEventDataForResending == null) {
							sendEmptyDreEvent(application, "goToBackground",
									mPublicationTypeBeforeGoingToBackground);
						} else {
							resendLastSentUsefulEventDataForResending(application, "goToBackground",
									mPublicationTypeBeforeGoingToBackground);
						}
					} else {
						Log.i(TAG, numRunningActivities + " activities remaining");
					}
				}

				@Override
				public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				}

				@Override
				public void onActivityResumed(Activity activity) {
				}

				@Override
				public void onActivityPaused(Activity activity) {
				}

				@Override
				public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
				}

				@Override
				public void onActivityDestroyed(Activity activity) {
				}
			});
		} else {
			Log.e(TAG, "init application first!");
		}
	}

	/**
	 * Call this if you want to send a gotopage DRE event for the given pages
	 * in the background.
	 */
	public static void sendGotoPageDreEventForPages(final TWDreAnalyticsAsyncCallback callback, final Context context,
			final long contentPackageID, final long publicationID, final PublicationPage... pages) {
		Log.d(TAG, "sendGotoPageDreEventForPages()");
		// The caller returns at once. Commands run one at a time, in the order they were
		// submitted, so DRE events keep the order of the UI actions.
		mCommandExecutor.submit(new Runnable() {
			public void run() {
				EventData returnValue = TWDreAnalytics
						.sendGotoPageDreEventForPages(context, contentPackageID, publicationID, pages);
				// A null callback is allowed; the result is then dropped.
				if (callback != null) {
					callback.onAnalyticsCallback(returnValue);
				}
			}
		});
	}

	/**
	 * Call this if you want to send article data in the background.
	 */
	public static void sendOneArticleEvent(final TWDreAnalyticsAsyncCallback callback, final Context context,
			final String eventOrigin, final String screenInView, final long contentPackageID,
			final long publicationID, final PublicationPage page, final long articleContentID) {
		Log.d(TAG, "sendOneArticleEvent()");
		mCommandExecutor.submit(new Runnable() {
			public void run() {
				EventData returnValue = TWDreAnalytics.sendOneArticleEvent(context, eventOrigin, screenInView,
						contentPackageID, publicationID, page, articleContentID);
				if (callback != null) {
					callback.onAnalyticsCallback(returnValue);
				}
			}
		});
	}

	/**
	 * Call this if you want to send a general DRE command to DRE in background.
	 * 
	 * @param context
	 *            task context
	 * @param eventOrigin
	 *            the origin of the event (action performed by user), e.g.
	 *            goToBackground or returnFromBackground
	 * @param screenInView
	 *            the current screen view the user is on
	 * @param contentPackageID
	 *            the current content package id
	 * @param publicationID
	 *            the publication id
	 * @param pages
	 *            any number of open pages or zero
	 */
	public static void sendDreEvent(final TWDreAnalyticsAsyncCallback callback, final Context context,
			final String eventOrigin, final String screenInView, final long contentPackageID, final long publicationID,
			final PublicationPage... pages) {
		Log.d(TAG, "sendDreEvent()");
		mCommandExecutor.submit(new Runnable() {
			public void run() {
				EventData returnValue = TWDreAnalytics.sendDreEvent(context, eventOrigin, screenInView, contentPackageID,
						publicationID, pages);
				if (callback != null) {
					callback.onAnalyticsCallback(returnValue);
				}
			}
		});
	}

	/**
	 * Call this method if you want to automatically resend the last event to
	 * DRE. Used when the application returns from the background.
	 */
	public static void resendLastSentUsefulEventDataForResending(final Context context, final String eventOrigin,
			final String screenInView) {
		Log.d(TAG, "resendLastSentUsefulEventDataForResending()");
		// No callback is taken here; the result of the resend is not passed back.
		mCommandExecutor.submit(new Runnable() {
			public void run() {
				TWDreAnalytics.resendLastSentUsefulEventDataForResending(context, eventOrigin, screenInView);
			}
		});
	}

	public static void extendAndSendNextgenDreEventData(final TWDreAnalyticsAsyncCallback callback,
			final Context context, final String eventOrigin, final String screenInView, final long contentPackageID,
			final long publicationID, final EventData eventData) {
		Log.d(TAG, "extendAndSendNextgenDreEventData()");
		mCommandExecutor.submit(new Runnable() {
			public void run() {
				EventData returnValue = TWDreAnalytics.extendAndSendNextgenDreEventData(context, eventOrigin,
						screenInView, contentPackageID, publicationID, eventData);
				if (callback != null) {
					callback.onAnalyticsCallback(returnValue);
				}
			}
		});
	}

	/**
	 * Will send an entry to the event log but will not contain any useful data.
	 */
	public static void sendEmptyDreEvent(final Context context, final String eventOrigin, final String screenInView) {
		Log.d(TAG, "sendEmptyDreEvent()");
		// send an entry to the event log but with no useful information
		mCommandExecutor.submit(new Runnable() {
			public void run() {
				TWDreAnalytics.sendEmptyDreEvent(context, eventOrigin, screenInView);
			}
		});
	}
}

package com.ixtazo.twpublishing.ui;

/**
 * Download progress hooks of a home screen. TWHomeBaseActivity calls them while it starts,
 * follows and ends the download of a content package.
 */
public interface HomeInterface {

	/**
	 * Called right before a download is prepared, to switch the home to its downloading state.
	 */
	void updateForStartDownload();

	/**
	 * Called after failures, completion and reader opening to return the home to idle.
	 */
	void resetDownloadProgressStatus();

	/**
	 * @param value completeness from 0 to 100
	 * @param cpID  the number of pages reported by the download helper
	 */
	void updateProgress(float value, int cpID);
}

package com.ixtazo.twpublishing.ui.to;

/**
 * Implemented by the fragments that hold TWArchiveGridFragment pages; the grid reports the
 * picked and the deleted content packages to its parent fragment through it.
 */
public interface ArchiveActionInterface {

	void onContentPackageSelected(int contentPackageId, boolean isDownloadToken);

	void onContentPackageDeleted(int contentPackageId);
}

package be.minolix.pdfreader

import android.graphics.PointF

/**
 * Only the onPageClicked overload taking page, location and size can consume the tap, by returning
 * true. Its location and size may be null.
 */
interface ReplicaReaderComponentListener {

	/**
	 * Called when a page was clicked. Can be used to hide an overlay custom UI.
	 */
	fun onPageClicked()

	/**
	 * Called when a page was clicked. Can be used to show an overlay custom UI.
	 * Return true in this callback to indicate that you have shown an overlay UI that will handle the tap gesture
	 * so no other action is performed.
	 */
	fun onPageClicked(page:Int, location:PointF?, pageSize:PointF?) : Boolean

	/**
	 * Called whenever the pdf document failed to load.
	 */
	fun onDocumentFailed()

	/**
	 * Called whenever the pdf document successfully loads.
	 */
	fun onDocumentLoaded()

	/**
	 * Called whenever the user changed the PDFs zoom
	 */
	fun onZoomChanged(zoom: Float)

	/**
	 * This callback can be used to notify you when a user opened a page in your PDF document.
	 */
	fun onPageIndexOpened(page: Int)

	/**
	 * This callback is invoked when the user clicked an active enrichment in the PDF
	 */
	fun onEnrichmentClicked(contentID: Int) : Boolean
}

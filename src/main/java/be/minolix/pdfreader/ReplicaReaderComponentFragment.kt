/*
 * Shows a publication, given as one PDF file per page, inside a child reader fragment. It pads the
 * page list with blank pages, draws enrichment markers over pages and reports clicks and page
 * changes to a Controller. Controller.control links the controller and this fragment to each
 * other. displayPublication then calls open, which stores a runnable and posts it to the view. If
 * there is no view yet, onCreateView posts it later. The runnable builds the configuration and the
 * page list, measures the first page to fill the shared data object, builds the drawable provider
 * and then replaces the child fragment. openPage, currentPage and pageMode all work on the
 * fragment found in R.id.fragment.
 */
package be.minolix.pdfreader

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import com.pspdfkit.annotations.Annotation
import com.pspdfkit.configuration.PdfConfiguration
import com.pspdfkit.configuration.page.PageFitMode
import com.pspdfkit.configuration.page.PageLayoutMode
import com.pspdfkit.configuration.page.PageScrollDirection
import com.pspdfkit.document.DocumentSaveOptions
import com.pspdfkit.document.PdfDocument
import com.pspdfkit.listeners.DocumentListener
import com.pspdfkit.ui.drawable.PdfDrawable
import com.pspdfkit.ui.drawable.PdfDrawableProvider
import com.pspdfkit.utils.Size

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import org.json.JSONException
import org.json.JSONObject

class ReplicaReaderComponentFragment : Fragment() {

    /**
     * Receives click, page and load callbacks from the child fragment. Controller.control sets it,
     * and it stays null until then.
     */
    var controller: Controller? = null
    /**
     * Pending open job. open sets it, and the job clears it when it runs, so onCreateView only
     * posts a job that has not run yet.
     */
    var runnable: Runnable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_replica_reader_component, container, false)

        // If open ran before a view existed, its view?.post did nothing, so the stored job is
        // posted here on the new view.
        runnable?.let{
            view.post(runnable)
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Writes a one-page PDF filled with white to file, using Android's own PdfDocument. The page
     * size is cut to whole points, so 595.3 x 841.9 gives a 595 x 841 page.
     */
    private fun createBlankPage(file: File, size: Size): File {
        val document = android.graphics.pdf.PdfDocument()

        val pageInfo = android.graphics.pdf.PdfDocument.PageInfo.Builder(size.width.toInt(), size.height.toInt(), 1).create()
        val page = document.startPage(pageInfo)

        val canvas = page.canvas
        val paint = Paint()
        paint.color = Color.parseColor("#ffffff")
        canvas.drawPaint(paint)

        document.finishPage(page)
        try {
            // A write failure is printed and the partial file is removed; the file is still returned.
            FileOutputStream(file).use { document.writeTo(it) }
        } catch (e: IOException) {
            e.printStackTrace()
            file.delete()
        }

        document.close()

        // The same File is returned even when the write failed and the file was deleted.
        return file
    }

    /**
     *
     * Create pages from publication uris and pageMode
     *
     * @param pages Uri of all pages
     * @param pageMode Pagemode single or double use to define real pages and blank pages
     * @return All Uri of pages needed to display publication
     */
    internal fun createPages(pages: List<Uri>, pageMode: Controller.PageMode, isSinglePage: Boolean): ArrayList<Uri> {
        val newPages = ArrayList<Uri>()
        var blank: File? = null
        // Double-page layout is built only when the tablet single-page flag is off. For 5 pages
        // p0..p4 the result is blank, first (copy of p0), p1, p2, p3, last (copy of p4),
        // lastblank: 7 entries.
        if (pageMode == Controller.PageMode.DOUBLE_PAGE && !isSinglePage) {
            // Directory of the first page: the path minus "/" and the last segment, so
            // "/pub/p0.pdf" gives "/pub". An empty pages list throws here.
            val path = pages[0].path!!.substring(0, pages[0].path!!.length - pages[0].lastPathSegment!!.length - 1)
            val first = File(path, "first.pdf")
            val last = File(path, "last.pdf")
            var lastblank = File(path, "lastblank.pdf")
            blank = File(path, "blank.pdf")

            // The copies of the first and last pages and their blank companions are only created once
            if (!first.exists()) {
                val srcFirst = File(pages[0].path!!)
                srcFirst.copyTo(first, true)
                // The copy is opened and saved in place, and its first page size is then used for
                // the blank page that goes before it.
                val pdfDoc = PdfDocument.openDocument(context, Uri.parse("file://" + first.absolutePath))
                pdfDoc.save(first.path)
                val size = pdfDoc.getPageSize(0)

                blank = createBlankPage(blank, size)

                // The last copy sizes lastblank, so the padding after the last page matches that
                // page and not the first one.
                val srcLast = File(pages[pages.size - 1].path!!)
                srcLast.copyTo(last, true)
                val pdfDoclast = PdfDocument.openDocument(context, Uri.parse("file://" + last.absolutePath))
                pdfDoclast.save(last.path)
                val sizelast = pdfDoclast.getPageSize(0)

                lastblank = createBlankPage(lastblank, sizelast)
            }
            newPages.add(Uri.parse("file://" + blank.absolutePath))
            newPages.add(Uri.parse("file://" + first.absolutePath))
            // The middle pages skip the first and last entries. For 1 or 2 pages the range is
            // subList(1, 1), which is empty. With 1 page both first.pdf and last.pdf copy p0.
            for (uri in pages.subList(1, maxOf(1, pages.size - 1))) {
                if (File(uri.path!!).exists()) {
                    newPages.add(uri)
                } else {
                    // A missing middle page becomes blank.pdf, sized like the first page.
                    newPages.add(Uri.parse("file://" + blank.absolutePath))
                }
            }
            newPages.add(Uri.parse("file://" + last.absolutePath))
            newPages.add(Uri.parse("file://" + lastblank.absolutePath))
        } else {
            // Single layout keeps the input order one to one, putting the shared blank file in
            // place of each missing page.
            for (uri in pages) {
                if (File(uri.path!!).exists()) {
                    newPages.add(uri)
                } else {
                    // The blank page is only created when a page file is missing. It takes the
                    // size of the first existing page and is shared by all missing pages.
                    if (blank == null) {
                        val path = pages[0].path!!.substring(0, pages[0].path!!.length - pages[0].lastPathSegment!!.length - 1)
                        blank = File(path, "blank.pdf")
                        if (!blank.exists()) {
                            // Takes the size from the first page file that exists. If none exists,
                            // first throws NoSuchElementException.
                            val src = File(pages.first { File(it.path!!).exists() }.path!!)
                            val size = PdfDocument.openDocument(context, Uri.parse("file://" + src.absolutePath)).getPageSize(0)
                            blank = createBlankPage(blank, size)
                        }
                    }
                    newPages.add(Uri.parse("file://" + blank?.absolutePath))
                }
            }
        }
        return newPages
    }

    /**
     *
     * Get Enrichment from array of enrichmens with there page and bounding box
     *
     * @param enrichmentIcons Ex : "ad/url" -> it's icon.
     * @param enrichments All enrichments Map of pageIndex with all enrichments
     * @param data JSON object which needs widthRatio, heightRatio and pdfHeight of a pdf
     * @return PdfDrawableProvider to add to pdfDocument
     */
    internal fun getEnrichment(enrichmentIcons: Map<String, Bitmap>, enrichments: Map<Int, Any>, data: JSONObject): PdfDrawableProvider {
        // Page index to drawables. It is built once here and read by the returned provider on
        // every request.
        val drawablePerPage = LinkedHashMap<Int, MutableList<PdfDrawable>>()
        var pageNumber : Int
        for ((key, value) in enrichments) {

                pageNumber = key
                // Each value must be a JSONObject holding an "enrichments" array; a value of
                // another type fails the cast.
                val enrichmentji = (value as JSONObject).getJSONArray("enrichments")
                if(enrichmentji != null) {
                val refellist = ArrayList<PdfDrawable>()


                for (i in 0..enrichmentji.length() - 1) {
                    val item = enrichmentji.getJSONObject(i)
                    // The item box is in the coordinate space of data's width and height, with the
                    // origin at the top left and y growing downward.
                    val y = item.getDouble("startY")
                    val x = item.getDouble("startX")
                    val w = item.getDouble("width")
                    val h = item.getDouble("height")


                    var docChrouge: Bitmap? = null
                    val enrichmentElement = item.getJSONArray("types")

                    val enrichNbr = enrichmentElement.length()
                    // Keeps the distinct content types in the order they first appear. contentID
                    // ends up holding the ContentID of the last type entry.
                    val set = LinkedHashSet<String>()
                    var contentID = 0

                    if(enrichmentElement != null){
                        for(j in 0..enrichmentElement.length()-1){
                            val eType = enrichmentElement.getJSONObject(j)
                            contentID = eType.getInt("ContentID")
                            val string = eType.getString("ContentType")
                            set.add(string)
                         }
                    }

                    var isMixedEnrichment    =  false
                    // The icon defaults to "mixed". It stays "mixed" for more than one distinct
                    // type, for no types, or for a single type that matches none of the three
                    // keys.
                    docChrouge = enrichmentIcons["mixed"]

                    if(set.size > 1)
                      isMixedEnrichment = true

                    if(isMixedEnrichment == true)
                    {
                        docChrouge = enrichmentIcons["mixed"]
                    }
                    else
                    {
                        for (s in set) {
                            when(s){
                                "ContentItemImageEnrichment" -> docChrouge = enrichmentIcons["ContentItemImageEnrichment"]
                                "ad/url" ->  docChrouge = enrichmentIcons["ad/url"]
                                "video/url" ->  docChrouge = enrichmentIcons["video/url"]
                            }
                        }
                    }

                    // Divides by the ratios and flips y into PDF space, which has its origin at
                    // the bottom left. With widthRatio 2, heightRatio 2 and pdfHeight 800, a box
                    // at x 100, y 200, w 50, h 40 gives left 50, top 700, right 75, bottom 680.
                    val x_pdf_coord_left = (x / data.getDouble("widthRatio")).toFloat()
                    val y_pdf_coord_up = (data.getDouble("pdfHeight") - (y / data.getDouble("heightRatio"))).toFloat()
                    val x_pdf_coord_rigth = ((x + w) / data.getDouble("widthRatio")).toFloat()
                    val y_pdf_coord_down = (data.getDouble("pdfHeight") - ((y + h) / data.getDouble("heightRatio"))).toFloat()

                    // These keys are written into the single shared data object just before each
                    // drawable is built, so each item overwrites the previous item's values in
                    // that object.
                    data.put("ContentID",contentID)
                    data.put("enrichmentNumber",enrichNbr)
                    refellist.add(EnrichmentDrawable( RectF(x_pdf_coord_left, y_pdf_coord_up, x_pdf_coord_rigth, y_pdf_coord_down), docChrouge, data))

                }
                // A page gets an entry only after its enrichment array has been read.
                drawablePerPage[pageNumber] = refellist
            }

        }

        // Filtered pages are every key of enrichments. getDrawablesForPage returns null for a page
        // with no entry.
        return object : PdfDrawableProvider() {
                override fun getFilteredPages(): Set<Int>? {
                    val  pages = LinkedHashSet<Int>()
                    pages.addAll(enrichments.keys)
                    return pages
                }

                override fun getDrawablesForPage(context: Context, document: PdfDocument, pageIndex: Int): List<PdfDrawable>? {
                    return drawablePerPage[pageIndex]
                }
            }
    }

    /**
     *
     * Display publication
     *
     * @param pages list of all pages uri
     * @param pageMode Page mode (single or double page mode)
     * @param pageNumber Number of page to open
     * @param enrichmentIcons Contain all enrichment icons
     * @param enrichments All of enrichments
     * @param data JSON object with width and height of the pages
     * @param isSinglePage Is a tablet need single page mode
     */
    private fun open(pages: List<Uri>, pageMode: Controller.PageMode, pageNumber: Int, enrichmentIcons: Map<String, Bitmap>, enrichments: Map<Int, Any>, data: JSONObject, isSinglePage: Boolean) {
        // Load the PDF in a runnable posted to the view
        runnable = object : Runnable {
            override fun run() {
                // Cleared first, so a later onCreateView does not post this job a second time.
                runnable = null

                // Without an activity the job ends here. Because runnable is already null, this
                // open request is dropped.
                if (activity != null) {
                    // Create a new ReplicaReaderFragment

                    val config = getConfigurations(isSinglePage, pageMode)

                    val newPages = createPages(pages, pageMode, isSinglePage)
                    val fragment = ReplicaReaderFragment.newInstance(config, newPages)
                    // A page number past the end is clamped to the last entry of the built list. A
                    // negative number is passed on unchanged.
                    fragment.setPageIndex(Math.min(pageNumber, newPages.size - 1), false)

                    // Measures the first entry of the built list. In double mode that is
                    // blank.pdf, which takes its size from the first page.
                    var pdfDoc = PdfDocument.openDocument(context, Uri.parse("file://" + newPages[0].path))
                    pdfDoc.save(newPages[0].path)
                    val size = pdfDoc.getPageSize(0)

                    // Ratio of the data size to the PDF page size: a data width of 1200 on a
                    // 600-point page gives widthRatio 2. getInt throws if "width" or "height" is
                    // missing.
                    val widthRatio = data.getInt("width") / size.width
                    val heightRatio = data.getInt("height") / size.height
                    try {
                        data.put("widthRatio",widthRatio)
                        data.put("heightRatio",heightRatio)
                        data.put("pdfWidth",size.width)
                        data.put("pdfHeight",size.height)
                    } catch (e: JSONException) {
                    }

                    // Has to come after the ratios are stored, because getEnrichment reads
                    // widthRatio, heightRatio and pdfHeight from data.
                    val enrichmentDrawableProvider = getEnrichment(enrichmentIcons, enrichments,data)

                    // Register a provider for rendering EnrichmentDrawable

                    fragment.addDrawableProvider(enrichmentDrawableProvider)

                    fragment.addDocumentListener(object : DocumentListener {
                        override fun onDocumentLoaded(document: PdfDocument) {
                            controller?.onDocumentLoaded()
                        }

                        override fun onDocumentLoadFailed(throwable: Throwable) {}

                        override fun onDocumentSave(document: PdfDocument, documentSaveOptions: DocumentSaveOptions): Boolean {
                            return false
                        }

                        override fun onDocumentSaved(document: PdfDocument) {}

                        override fun onDocumentSaveFailed(document: PdfDocument, e: Throwable) {}

                        override fun onDocumentSaveCancelled(document: PdfDocument?) {}

                        override fun onPageUpdated(document: PdfDocument, i: Int) {}

                        override fun onDocumentClick(): Boolean {
                            return false
                        }

                        // Hit-tests the click, given in PDF coordinates, against this page's
                        // enrichment rectangles, and the first one that contains it wins. The
                        // controller's return value becomes the click result, and a null
                        // controller throws.
                        override fun onPageClick(document: PdfDocument, page: Int, motionEvent: MotionEvent?, pdfCoordinates: PointF?, info: Annotation?): Boolean {
                            var isEnrichmentClicked = false
                            var docContentId = 0

                            val enrichmentArray : List<PdfDrawable>? = enrichmentDrawableProvider.getDrawablesForPage(context, document, page)

                            if (pdfCoordinates != null && enrichmentArray !=null) {
                                for (pdfDrawable in enrichmentArray) {
                                    if (pdfDrawable is EnrichmentDrawable) {
                                        val coord = pdfDrawable.pageCoordRectangle
                                        if (coord.contains(pdfCoordinates.x, pdfCoordinates.y))
                                        {
                                            docContentId = pdfDrawable.contentId
                                            isEnrichmentClicked = true
                                            break
                                        }
                                    }
                                }
                            }

                            return if(isEnrichmentClicked)
                                controller!!.onEnrichmentClicked(docContentId)
                            else
                                controller!!.onPageClicked(page, pdfCoordinates,PointF(document.getPageSize(page).width,document.getPageSize(page).height))
                            }

                        override fun onPageChanged(document: PdfDocument, i: Int) {
                                // Every page change is reported, which is how the controller
                                // follows the page currently shown.
                                controller?.onPageIndexOpened(i)
                        }

                        override fun onDocumentZoomed(document: PdfDocument, i: Int, v: Float) {}
                    })

                    // Attach the fragment
                    val ft = childFragmentManager.beginTransaction()
                    // The container id and tag are what openPage, currentPage and pageMode use to
                    // find the reader later.
                    ft.replace(R.id.fragment, fragment, "fragment")
                    // The job runs from a posted runnable, possibly after the state was saved, and
                    // this commit does not throw in that case.
                    ft.commitAllowingStateLoss()
                }
            }
        }

        // With no view this does nothing, and the stored runnable waits for onCreateView.
        view?.post(runnable)
    }

    /**
     * Horizontal scrolling, no padding and no page restore, with the maximum zoom read from
     * resources. It needs an attached activity for the background colour.
     */
    fun getConfigurations(isSinglePage: Boolean, pageMode: ReplicaReaderComponentFragment.Controller.PageMode): PdfConfiguration {
        val config = PdfConfiguration.Builder()
                .restoreLastViewedPage(false)
                .scrollDirection(PageScrollDirection.HORIZONTAL)
                .firstPageAlwaysSingle(false)
                .pagePadding(0)
                .maxZoomScale(resources.getInteger(R.integer.pdf_reader_max_zoom_scale).toFloat())
                .backgroundColor(ContextCompat.getColor(activity!!, R.color.pspdf__color_white))

        // The tablet single-page flag overrides pageMode, forcing single layout fitted to width.
        if (isSinglePage) {
            config.layoutMode(PageLayoutMode.SINGLE)
                    .fitMode(PageFitMode.FIT_TO_WIDTH)
        } else {
            config.layoutMode(if (pageMode == ReplicaReaderComponentFragment.Controller.PageMode.DOUBLE_PAGE) PageLayoutMode.DOUBLE else PageLayoutMode.SINGLE)
        }
        return config.build()
    }

    /**
     * Open page
     *
     * @param page int to open
     */
    fun openPage(page: Int) {
        // Returns quietly while no reader fragment is attached, for example before the open job
        // has run.
        if(childFragmentManager==null || childFragmentManager.findFragmentById(R.id.fragment) == null){
            return
        }
        val fragment = childFragmentManager.findFragmentById(R.id.fragment)

        val pdfFragment = fragment as ReplicaReaderFragment?
        try{
            pdfFragment!!.setPageIndex(page, false)
        } catch(e : IllegalArgumentException){
            e.printStackTrace()
        }
    }

    /**
     * Get current page of publication
     *
     * @return current page of publication, 0 if null.
     */
    val currentPage: Int
        get() {
            // Returns 0 while no reader is attached. A fragment of another type in the container
            // makes the cast throw.
            if(childFragmentManager!=null && childFragmentManager.findFragmentById(R.id.fragment) != null) {
                val fragment = childFragmentManager.findFragmentById(R.id.fragment)

                val pdfFragment = fragment as ReplicaReaderFragment
                return pdfFragment.pageIndex
            }
            else return 0
        }

    /**
     * Get pagemode of pdf single page default
     *
     * @return Pagemode of document
     */
    val pageMode: Controller.PageMode
        get() {
            // Derived from the attached reader's layout mode: SINGLE maps to SINGLE_PAGE and every
            // other mode to DOUBLE_PAGE. Without a reader it is SINGLE_PAGE.
            var pageMode = Controller.PageMode.SINGLE_PAGE
            if(childFragmentManager!=null && childFragmentManager.findFragmentById(R.id.fragment) != null) {
                val fragment = childFragmentManager.findFragmentById(R.id.fragment)

                val pdfFragment = fragment as ReplicaReaderFragment?
                if(pdfFragment!!.configuration.layoutMode == PageLayoutMode.SINGLE) pageMode = Controller.PageMode.SINGLE_PAGE
                else pageMode = Controller.PageMode.DOUBLE_PAGE
            }
            return pageMode
        }

    /**
     * Base callback receiver whose methods do nothing or return false; subclasses override what
     * they need. control must be called before displayPublication, getPageMode, getCurrentPage or
     * openPage, or the lateinit field throws.
     */
    open class Controller : ReplicaReaderComponentListener {

        enum class PageMode {
            SINGLE_PAGE,
            DOUBLE_PAGE
        }

        private lateinit var componentFragment: ReplicaReaderComponentFragment

        override fun onPageClicked(page: Int, touch:PointF?, size:PointF?): Boolean {
            return false
        }

        override fun onEnrichmentClicked(contentId: Int): Boolean {
            return false
        }

        override fun onPageIndexOpened(page: Int) {

        }

        override fun onZoomChanged(zoom: Float) {

        }

        override fun onPageClicked() {

        }

        override fun onDocumentLoaded() {

        }

        override fun onDocumentFailed() {

        }

        /**
         *
         * Open PDF page-mode
         *
         * @param publication Uri of all page
         * @param pageMode Type of page (single or double)
         * @param pageIndex Page opened
         * @param enrichmentIcons Icons of the enrichments, by enrichment type
         * @param enrichments All enrichments pour publication
         * @param data Donne les tailles
         */
        fun displayPublication(publication: List<Uri>, pageMode: PageMode, pageIndex: Int, enrichmentIcons: Map<String, Bitmap>, enrichments: Map<Int, Any>, data: JSONObject, isTabletReadingSinglePage: Boolean) {
            // True only for a double-page publication read on a tablet in single-page mode.
            // createPages then builds a flat list, and getConfigurations picks single layout
            // fitted to width.
            var isTabSinglePage = false

            if (pageMode == ReplicaReaderComponentFragment.Controller.PageMode.DOUBLE_PAGE && isTabletReadingSinglePage)
                isTabSinglePage = true

            componentFragment.open(publication, pageMode, pageIndex, enrichmentIcons,enrichments, data,isTabSinglePage)
        }

        /**
         * Get pagemode of pdf single page by default
         *
         * @return Pagemode of document
         */
        fun getPageMode(): PageMode {
            return componentFragment.pageMode
        }

        /**
         * Get current page of publication
         *
         * @return current page of publication
         */
        fun getCurrentPage(): Int {
            return componentFragment.currentPage
        }

        /**
         * Open page
         *
         * @param page int to open
         */
        fun openPage(page: Int) {
            componentFragment.openPage(page)
        }

        /**
         * Links both sides, so the fragment's callbacks reach this controller and this
         * controller's calls reach the fragment.
         */
        fun control(componentFragment: ReplicaReaderComponentFragment) {
            this.componentFragment = componentFragment
            componentFragment.controller = this
        }
    }
}

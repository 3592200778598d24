/*
 * Draws an icon bitmap in a corner of a PDF page with the enrichment number as white text on top
 * of it, set up from the fields of a JSON object. The constructor reads the number, content id and
 * font size once, while draw reads the corner names and text offsets again on every call. Each
 * draw places the icon inside the drawable's bounds and stores its position and size in public
 * fields. pageCoordRectangle uses those fields, so it describes the icon from the most recent
 * draw. The bounds are recomputed whenever pageCoordinates or the view transformation changes.
 */
package be.minolix.pdfreader

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.support.annotation.UiThread

import com.pspdfkit.ui.drawable.PdfDrawable

import org.json.JSONObject

class EnrichmentDrawable(pageCoordinates: RectF, enrichmentIcon: Bitmap?, data: JSONObject) : PdfDrawable() {

    var enrichmentBitmap: Bitmap? = null
    private val data: JSONObject
    /**
     * Is drawn as the counter text and decides which font size key is read.
     */
    private var enrichmentNr = 0
    var contentId = 0
    private val paint = Paint()
    private val screenCoordinates = RectF()
    /**
     * The setter copies values into the held RectF rather than replacing it, then recomputes the
     * bounds.
     */
    var pageCoordinates: RectF = pageCoordinates
        set(pageCoordinates) {
            field.set(pageCoordinates)
            updateScreenCoordinates()
        }

    /**
     * Stays zero until the first draw sets the icon position and size.
     */
    var iconLeftPosition = 0f
    var iconTopPosition = 0f

    var bitMapWidth = 0
    var bitMapHeight = 0

    val enrichmentContentID: Int
        get() = contentId

    val iconWidth: Int
        get() = bitMapWidth

    val iconHeight: Int
        get() = bitMapHeight

    val iconPosition: PointF
        get() = PointF(iconLeftPosition, iconTopPosition)

    /**
     * The icon area is grown by 10 on each side and mapped back through the inverted
     * transformation, e.g. icon at (100,50) sized 40x30 gives area (90,40,150,90) before mapping.
     */
    val pageCoordRectangle: RectF
        get() {

            val margin = 10f

            val area = RectF(iconLeftPosition - margin,
                    iconTopPosition - margin,
                    iconLeftPosition + bitMapWidth + margin,
                    iconTopPosition + bitMapHeight + margin)


            val pageCoord = RectF()
            val inverseMatrix = Matrix()
            getPDFToPageTransformation().invert(inverseMatrix)
            inverseMatrix.mapRect(pageCoord, area)

            return pageCoord
        }

    init {
        enrichmentBitmap = enrichmentIcon
        this.data = data
        // org.json getInt throws JSONException when a key is missing or not a number, so
        // construction fails on incomplete data.
        enrichmentNr = data.getInt("enrichmentNumber")
        contentId = data.getInt("ContentID")
        paint.color = Color.WHITE
        // The font size key depends on whether the number is below 10.
        if (enrichmentNr < 10) {
            paint.textSize = data.getInt("twoDigitFontSize").toFloat()
        } else {
            paint.textSize = data.getInt("singleDigitFontSize").toFloat()
        }
    }

    override fun draw(canvas: Canvas) {

        val counter = enrichmentNr.toString()
        val topString = data.getString("iconVerticalPostion")
        val sideString = data.getString("iconHorizontalPostion")


        val position = getIconPosition(topString, sideString)

        iconLeftPosition = position.x
        iconTopPosition = position.y

        bitMapWidth = enrichmentBitmap!!.width
        bitMapHeight = enrichmentBitmap!!.height


        canvas.drawBitmap(enrichmentBitmap!!, iconLeftPosition, iconTopPosition, paint)


        // Anchors the text at the icon centre, moved right by the X offset and up by the Y offset;
        // drawText treats textTop as the baseline. For example, an icon at (10,10) sized 40x30
        // with offsets 5 and 3 gives (35,22).
        val textLeft = iconLeftPosition + bitMapWidth / 2 + data.getInt("enrichmentCountXPos")
        val textTop  = iconTopPosition + bitMapHeight / 2 - data.getInt("enrichmentCountYPos")

        canvas.drawText(counter, textLeft, textTop, paint)

    }


    /**
     * For example, bounds (0,0,200,300) and a 40x30 bitmap with "bottom" and "right" give top 260
     * and left 150. Any other value leaves that coordinate at 0.
     */
    fun getIconPosition(verticalPosition: String, horizontalPosition: String): PointF {
        var top = 0f
        var left = 0f
        val margin = 10f


        when (verticalPosition) {
            "bottom" -> top = bounds.bottom - enrichmentBitmap!!.height - margin

            "top" -> top = bounds.top + margin

            else -> println("unknown position")
        }

        when (horizontalPosition) {
            "left" -> left = bounds.left + margin

            "right" -> left = bounds.right - enrichmentBitmap!!.width - margin

            else -> println("unknown position")
        }

        val iconPosition = PointF(left, top)
        return iconPosition
    }


    /**
     * The screen rectangle depends on this matrix, so the bounds must follow each change.
     */
    override fun updatePDFToViewTransformation(matrix: Matrix) {
        super.updatePDFToViewTransformation(matrix)
        updateScreenCoordinates()
    }

    @UiThread
    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()

    }

    @UiThread
    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    /**
     * Reports opaque no matter what alpha has been set.
     */
    override fun getOpacity(): Int {
        return PixelFormat.OPAQUE
    }


    /**
     * roundOut widens to whole pixels, so the bounds always contain the mapped rectangle.
     */
    private fun updateScreenCoordinates() {
        getPDFToPageTransformation().mapRect(screenCoordinates, pageCoordinates)

        val newBounds = bounds
        screenCoordinates.roundOut(newBounds)
        bounds = newBounds
    }



}

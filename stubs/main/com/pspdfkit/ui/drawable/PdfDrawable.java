// Stand-in for the PSPDFKit PDF engine (com.pspdfkit, not served): a drawable placed on a page. The
// fragment hands it the transformation from PDF points to view pixels before drawing it.
package com.pspdfkit.ui.drawable;

import android.graphics.Matrix;
import android.graphics.drawable.Drawable;

public abstract class PdfDrawable extends Drawable {

    private final Matrix pdfToPageTransformation = new Matrix();

    public Matrix getPDFToPageTransformation() {
        return pdfToPageTransformation;
    }

    public void updatePDFToViewTransformation(Matrix matrix) {
        pdfToPageTransformation.set(matrix);
    }
}

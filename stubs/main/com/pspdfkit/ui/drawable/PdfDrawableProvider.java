// Stand-in for the PSPDFKit PDF engine (com.pspdfkit, not served): supplies the drawables of a page.
package com.pspdfkit.ui.drawable;

import android.content.Context;

import com.pspdfkit.document.PdfDocument;

import java.util.List;
import java.util.Set;

public abstract class PdfDrawableProvider {

    public abstract List<? extends PdfDrawable> getDrawablesForPage(Context context, PdfDocument document, int pageIndex);

    /** The pages this provider has drawables for; null means every page. */
    public Set<Integer> getFilteredPages() {
        return null;
    }
}

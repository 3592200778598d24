/*
 * Lets Robolectric tests produce PDFs in place of Android's PdfDocument. startPage wraps the given
 * PageInfo in a Page drawn on a fresh Canvas, finishPage records that page's info, and writeTo
 * builds a minimal PDF from the recorded infos alone. A page that is started but not finished is
 * never written, so callers must finish each page before calling writeTo.
 */
package com.ixtazo.twpublishing;

import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Android's PDF writer (android.graphics.pdf.PdfDocument), which Robolectric has no native code
 * for: it keeps the size of each finished page and writes a PDF of that many blank pages of those
 * sizes. Registered in robolectric.properties.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {

    private final List<PdfDocument.PageInfo> pages = new ArrayList<>();
    private PdfDocument.Page current;

    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) {
        // Page has no public constructor, so it is called through reflection. Whatever is drawn on
        // this Canvas is not kept.
        current = ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, new Canvas()), ClassParameter.from(PdfDocument.PageInfo.class, pageInfo));
        return current;
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        pages.add(page.getInfo());
        current = null;
    }

    @Implementation
    protected List<PdfDocument.PageInfo> getPages() {
        // Returns a copy, so callers cannot change the recorded list.
        return new ArrayList<>(pages);
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        StringBuilder kids = new StringBuilder();
        StringBuilder objects = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) {
            // Objects 1 and 2 are the catalog and the page tree, so page i becomes object i+3. For
            // example, two pages give kids "3 0 R 4 0 R " and /Count 2.
            kids.append(i + 3).append(" 0 R ");
            objects.append(i + 3).append(" 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ")
                    .append(pages.get(i).getPageWidth()).append(' ').append(pages.get(i).getPageHeight())
                    .append("] >>\nendobj\n");
        }
        String pdf = "%PDF-1.4\n1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n"
                + "2 0 obj\n<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>\nendobj\n"
                + objects + "trailer\n<< /Root 1 0 R >>\n%%EOF\n";
        out.write(pdf.getBytes(StandardCharsets.US_ASCII));
    }

    @Implementation
    protected void close() {
    }
}

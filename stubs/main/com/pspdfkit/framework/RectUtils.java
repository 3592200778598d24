// Stand-in for an internal type of the PSPDFKit PDF engine (com.pspdfkit.framework, not served): rect
// helpers.
package com.pspdfkit.framework;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public final class RectUtils {

    private RectUtils() {
    }

    /** A new list of copies of the rects. */
    public static List<RectF> copyRects(List<RectF> rects) {
        List<RectF> copies = new ArrayList<>(rects.size());
        for (RectF rect : rects) {
            copies.add(new RectF(rect));
        }
        return copies;
    }
}

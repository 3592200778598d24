// Stand-in for the PSPDFKit PDF engine (com.pspdfkit, not served): an annotation that marks text
// with a list of rects; the bounding box is their union.
package com.pspdfkit.annotations;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public abstract class TextMarkupAnnotation extends Annotation {

    private List<RectF> rects;

    protected TextMarkupAnnotation(int pageIndex, List<RectF> rects) {
        super(pageIndex, null);
        setRects(rects);
    }

    public List<RectF> getRects() {
        return rects;
    }

    public void setRects(List<RectF> rects) {
        this.rects = new ArrayList<>(rects);
        boundingBox.setEmpty();
        for (RectF rect : rects) {
            RectF sorted = new RectF(rect);
            sorted.sort();
            if (boundingBox.isEmpty()) {
                boundingBox.set(sorted);
            } else {
                boundingBox.union(sorted);
            }
        }
    }
}

// Stand-in for the PSPDFKit PDF engine (com.pspdfkit, not served): a note (sticky note) annotation
// with its icon name.
package com.pspdfkit.annotations;

import android.graphics.RectF;

public class NoteAnnotation extends Annotation {

    private String iconName;

    public NoteAnnotation(int pageIndex, RectF boundingBox, String contents, String iconName) {
        super(pageIndex, boundingBox);
        setContents(contents);
        this.iconName = iconName;
    }

    @Override
    public AnnotationType getType() {
        return AnnotationType.NOTE;
    }

    public String getIconName() {
        return iconName;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }
}

// Stand-in for the PSPDFKit PDF engine (com.pspdfkit, not served): an annotation on a page. The
// stand-in reads no annotations from the file; annotations only live in memory, in the document's
// annotation provider, while the document is open.
package com.pspdfkit.annotations;

import android.graphics.RectF;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class Annotation {

    private static final AtomicInteger NEXT_OBJECT_NUMBER = new AtomicInteger(1);

    private final int objectNumber = NEXT_OBJECT_NUMBER.getAndIncrement();
    private final int pageIndex;
    protected final RectF boundingBox;
    private String subject;
    private String contents;
    private int color;
    private String creator;
    private Date createdDate;
    private Annotation inReplyTo;

    protected Annotation(int pageIndex, RectF boundingBox) {
        this.pageIndex = pageIndex;
        this.boundingBox = boundingBox != null ? new RectF(boundingBox) : new RectF();
    }

    public abstract AnnotationType getType();

    /** Each annotation gets its own number when it is created. */
    public int getObjectNumber() {
        return objectNumber;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    /** A copy, in PDF points. */
    public RectF getBoundingBox() {
        return new RectF(boundingBox);
    }

    public String getSubject() {
        return subject;
    }

    public String getContents() {
        return contents;
    }

    public void setContents(String contents) {
        this.contents = contents;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public Annotation getInReplyTo() {
        return inReplyTo;
    }

    public void setInReplyTo(Annotation inReplyTo) {
        this.inReplyTo = inReplyTo;
    }
}

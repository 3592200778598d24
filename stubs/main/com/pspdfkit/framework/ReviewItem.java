// Stand-in for an internal type of the PSPDFKit PDF engine (com.pspdfkit.framework, not served): one
// entry of the note editor's list, the base note or a reply, as the view shows and edits it.
package com.pspdfkit.framework;

import com.pspdfkit.annotations.note.AnnotationReviewSummary;
import com.pspdfkit.framework.NoteEditorContract.ReviewActions.ItemAction;

import java.util.Set;

public abstract class ReviewItem {

    private final int objectNumber;
    private final Set<ItemAction> actions;
    private final boolean editable;
    private String contents;
    private AnnotationReviewSummary reviewSummary;
    private boolean checked;

    protected ReviewItem(int objectNumber, String contents, AnnotationReviewSummary reviewSummary, Set<ItemAction> actions, boolean editable) {
        this.objectNumber = objectNumber;
        this.contents = contents;
        this.reviewSummary = reviewSummary;
        this.actions = actions;
        this.editable = editable;
    }

    /** The object number of the annotation the item shows. */
    public int getObjectNumber() {
        return objectNumber;
    }

    /** The text, as edited in the view. */
    public String getContents() {
        return contents;
    }

    void setContents(String contents) {
        this.contents = contents;
    }

    public AnnotationReviewSummary getReviewSummary() {
        return reviewSummary;
    }

    public void setReviewSummary(AnnotationReviewSummary reviewSummary) {
        this.reviewSummary = reviewSummary;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    Set<ItemAction> getActions() {
        return actions;
    }

    /** Whether the text can be typed in. */
    boolean isEditable() {
        return editable;
    }
}

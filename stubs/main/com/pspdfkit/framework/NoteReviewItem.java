// Stand-in for an internal type of the PSPDFKit PDF engine (com.pspdfkit.framework, not served): the
// list entry of a note annotation or of a reply to it.
package com.pspdfkit.framework;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.note.AnnotationReviewSummary;
import com.pspdfkit.framework.NoteEditorContract.ReviewActions.ItemAction;

import java.util.Set;

public class NoteReviewItem extends ReviewItem {

    public NoteReviewItem(Annotation annotation, AnnotationReviewSummary reviewSummary, Set<ItemAction> actions, boolean editable) {
        super(annotation.getObjectNumber(), annotation.getContents(), reviewSummary, actions, editable);
    }
}

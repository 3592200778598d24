// Stand-in for the PSPDFKit PDF engine (com.pspdfkit, not served): the review of an annotation;
// here the latest state the current user set on it.
package com.pspdfkit.annotations.note;

public class AnnotationReviewSummary {

    private final AuthorState currentUserState;

    public AnnotationReviewSummary(AuthorState currentUserState) {
        this.currentUserState = currentUserState;
    }

    /** The latest state the current user set, or null if none. */
    public AuthorState getCurrentUserState() {
        return currentUserState;
    }
}

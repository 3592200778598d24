// Stand-in for the PSPDFKit PDF engine (com.pspdfkit, not served): the review state an author set
// on an annotation.
package com.pspdfkit.annotations.note;

public enum AuthorState {
    NONE,
    ACCEPTED,
    REJECTED,
    CANCELLED,
    COMPLETED
}

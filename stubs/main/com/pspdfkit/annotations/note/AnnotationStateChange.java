// Stand-in for the PSPDFKit PDF engine (com.pspdfkit, not served): one review state set by one
// author at one time.
package com.pspdfkit.annotations.note;

import java.util.Date;

public class AnnotationStateChange {

    private final String author;
    private final AuthorState authorState;
    private final Date creationDate;

    public AnnotationStateChange(String author, AuthorState authorState, Date creationDate) {
        this.author = author;
        this.authorState = authorState;
        this.creationDate = creationDate;
    }

    public String getAuthor() {
        return author;
    }

    public AuthorState getAuthorState() {
        return authorState;
    }
}

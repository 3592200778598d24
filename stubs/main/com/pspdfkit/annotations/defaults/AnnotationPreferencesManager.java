// Stand-in for the PSPDFKit PDF engine (com.pspdfkit, not served): the annotation preferences; here
// only the name new annotations are created by.
package com.pspdfkit.annotations.defaults;

public class AnnotationPreferencesManager {

    private final String annotationCreator;

    public AnnotationPreferencesManager(String annotationCreator) {
        this.annotationCreator = annotationCreator;
    }

    /** Null if no creator name is set. */
    public String getAnnotationCreator() {
        return annotationCreator;
    }
}

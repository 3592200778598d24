// Stand-in for an internal type of the PSPDFKit PDF engine (com.pspdfkit.framework, not served):
// marks the start and end of a change to an annotation. The stand-in keeps no undo history, so it
// only logs the changes.
package com.pspdfkit.framework;

import android.util.Log;

import com.pspdfkit.annotations.Annotation;

public class ChangeTrackerFactory {

    private static final String TAG = "ChangeTracker";

    private final Annotation annotation;

    private ChangeTrackerFactory(Annotation annotation) {
        this.annotation = annotation;
    }

    public static ChangeTrackerFactory create(Annotation annotation, AnnotationManager annotationManager) {
        return new ChangeTrackerFactory(annotation);
    }

    public void beginChange() {
        Log.d(TAG, "Change of annotation " + annotation.getObjectNumber() + " begins");
    }

    public void endChange() {
        Log.d(TAG, "Change of annotation " + annotation.getObjectNumber() + " ends");
    }
}

// Stand-in for an internal type of the PSPDFKit PDF engine (com.pspdfkit.framework, not served):
// carries out annotation actions on a document's annotations.
package com.pspdfkit.framework;

import android.util.Log;

public class AnnotationManager {

    private static final String TAG = "AnnotationManager";

    private final DocumentAnnotationProvider provider;

    public AnnotationManager(DocumentAnnotationProvider provider) {
        this.provider = provider;
    }

    public void removeAnnotation(DeleteHelper.DeleteAction action) {
        Log.d(TAG, "Removing annotation " + action.getAnnotation().getObjectNumber());
        provider.removeAnnotationFromPage(action.getAnnotation());
    }
}

// Stand-in for an internal type of the PSPDFKit PDF engine (com.pspdfkit.framework, not served): the
// dialog fragment a note editor runs in, with what the editor works on: the configuration, the
// annotation preferences, the document (host) and its annotation manager.
package com.pspdfkit.framework;

import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.defaults.AnnotationPreferencesManager;
import com.pspdfkit.configuration.PdfConfiguration;
import com.pspdfkit.document.PdfDocument;

public abstract class BaseNoteFragment extends DialogFragment {

    protected PdfConfiguration configuration;
    protected AnnotationPreferencesManager preferences;
    protected PdfDocument host;
    protected AnnotationManager annotationManager;

    protected abstract void setAnnotation(@NonNull Annotation editedAnnotation);

    /** Called by the editor view when it closes: the fragment goes with it. */
    public void onDismissView() {
        dismiss();
    }
}

// Stand-in for an internal type of the PSPDFKit PDF engine (com.pspdfkit.framework, not served): which
// annotation features a configuration allows. The configuration stand-in has no annotation
// settings, so every feature is allowed.
package com.pspdfkit.framework;

import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.configuration.PdfConfiguration;

public final class FeatureManager {

    private static final FeatureManager INSTANCE = new FeatureManager();

    private FeatureManager() {
    }

    public static FeatureManager getInstance() {
        return INSTANCE;
    }

    public boolean isEditingSupported(PdfConfiguration configuration, AnnotationType type) {
        return true;
    }

    public boolean isNoteEditingSupported(PdfConfiguration configuration) {
        return true;
    }

    public boolean isReplyingSupported(PdfConfiguration configuration) {
        return true;
    }
}

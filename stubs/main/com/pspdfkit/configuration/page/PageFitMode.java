// Stand-in for the PSPDFKit PDF engine (com.pspdfkit, not served): how a page fits the view.
package com.pspdfkit.configuration.page;

public enum PageFitMode {
    FIT_TO_WIDTH
}

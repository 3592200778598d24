// Stand-in for the PSPDFKit PDF engine (com.pspdfkit, not served): the kinds of annotation the
// note editor tells apart.
package com.pspdfkit.annotations;

public enum AnnotationType {
    NOTE,
    FREETEXT
}

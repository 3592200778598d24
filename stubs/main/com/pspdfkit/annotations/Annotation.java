// Stand-in for the PSPDFKit PDF engine (com.pspdfkit, not served): an annotation on a page. The
// stand-in reads no annotations, so it only exists as the type the document listener receives.
package com.pspdfkit.annotations;

public abstract class Annotation {
}

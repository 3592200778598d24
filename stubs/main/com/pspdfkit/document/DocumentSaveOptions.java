// Stand-in for the PSPDFKit PDF engine (com.pspdfkit, not served): options of a document save,
// only the type the document listener receives.
package com.pspdfkit.document;

public class DocumentSaveOptions {
}
